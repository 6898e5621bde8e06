/*
 * Callback for an asynchronous bitmap load, reporting either the loaded bitmap or a failure.
 */
package com.leaf.filemaster.video;

import android.graphics.Bitmap;

public interface BitmapCallback {
	 public void onBitmapLoaded(Bitmap bitmap);
	 public void onFailure();
}
