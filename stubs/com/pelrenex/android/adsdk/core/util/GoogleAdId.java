/*
 * Stand-in for the Google advertising id (Play services, not on this host): the all-zero id
 * that Android gives when the id is not available.
 */
package com.pelrenex.android.adsdk.core.util;

public final class GoogleAdId {

    public static String getAdvertisingId() {
        return "00000000-0000-0000-0000-000000000000";
    }
}
