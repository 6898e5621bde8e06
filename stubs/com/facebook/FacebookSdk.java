/*
 * Stand-in for the Facebook SDK (an analytics service, not rebuilt here): sends nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
