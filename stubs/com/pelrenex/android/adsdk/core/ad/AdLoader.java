/*
 * Stand-in for the ad network's click handling (an ad service, not rebuilt here): reports nothing.
 */
package com.pelrenex.android.adsdk.core.ad;

import com.pelrenex.android.adsdk.model.AdInfo;

import java.util.List;

public final class AdLoader {

    private static final AdLoader INSTANCE = new AdLoader();

    public static AdLoader getInstance() {
        return INSTANCE;
    }

    public void handleClick(int adId, int displayCount, AdInfo ad, String refPkg, List<String> packages) {
    }
}
