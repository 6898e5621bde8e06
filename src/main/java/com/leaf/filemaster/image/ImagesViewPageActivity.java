/*
 * Hosts ImagePreviewFragment on a BaseFloatActionbarActivity and forwards the launching intent's
 * extras as the fragment's arguments; it sets no title of its own.
 */
package com.leaf.filemaster.image;

import android.content.Intent;
import android.os.Bundle;

import com.leaf.filemaster.base.BaseFloatActionbarActivity;

public class ImagesViewPageActivity extends BaseFloatActionbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle args = new Bundle();
		if (null != intent) {
			args = intent.getExtras();
		}
		switchFragment(ImagePreviewFragment.class, args, ImagePreviewFragment.class.getName(),
				false);
	}
}
