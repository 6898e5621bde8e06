/*
 * Stand-in for the ad network's server-driven ad policy (an ad service, not rebuilt here).
 * It holds fixed local values and fetches nothing.
 */
package com.pelrenex.android.adsdk.core.ad;

import java.util.UUID;

public final class Policy {

    private static final Policy INSTANCE = new Policy();

    private final String uuid = UUID.randomUUID().toString();

    public static Policy getInstance() {
        return INSTANCE;
    }

    /** Maximum display times of one ad. */
    public int getMdt() {
        return 3;
    }

    /** Refresh interval in seconds. */
    public int getPullTime() {
        return 300;
    }

    public String getUuid() {
        return uuid;
    }

    public void fetchPolicy() {
    }
}
