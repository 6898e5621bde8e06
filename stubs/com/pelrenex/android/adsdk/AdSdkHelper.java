/*
 * Stand-in for the ad network's SDK entry (an ad service, not rebuilt here). It keeps the host
 * app's context for the SDK's own helpers and contacts no server: refresh loads no ads.
 */
package com.pelrenex.android.adsdk;

import android.content.Context;

import com.pelrenex.android.adsdk.core.app.AppEnvironment;

public final class AdSdkHelper {

    public static void init(Context context) {
        AppEnvironment.init(context);
    }

    public static void refresh() {
    }
}
