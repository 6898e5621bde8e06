/*
 * Callback that receives a Drawable once it has loaded; it has no failure method.
 */
package com.leaf.filemaster.video;

import android.graphics.drawable.Drawable;

public interface DrawableCallback {
	 public void onDrawableLoaded(Drawable drawable);
}
