/*
 * Stand-in for the ad network's banner view (an ad service, not rebuilt here): loading a slot
 * contacts no server and shows nothing.
 */
package com.pelrenex.android.adsdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PelrenexAdBannerView extends View {

    public PelrenexAdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(int slotId) {
        setVisibility(GONE);
    }
}
