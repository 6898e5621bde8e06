/*
 * Stand-in for the ad network's telemetry upload (an ad service, not rebuilt here): sends nothing.
 */
package com.pelrenex.android.adsdk.core.ad;

public final class EventReporter {

    private static final EventReporter INSTANCE = new EventReporter();

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public void reportInstalledPackages() {
    }

    public void reportStats() {
    }

    public void reportStartup() {
    }

    public void reportPermissionState() {
    }
}
