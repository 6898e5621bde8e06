/*
 * Hosts ImageAllFragment as the screen's only content, titled from a string resource. The
 * launching intent's extras are passed on as the fragment's arguments, and the title is set before
 * the fragment is added.
 */
package com.leaf.filemaster.image;

import android.content.Intent;
import android.os.Bundle;

import com.leaf.filemaster.base.BaseActivity;

import superfile.file.manager.R;

public class ImageAllActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initToolbar();
		Intent intent = getIntent();
		Bundle args = new Bundle();
		if (null != intent) {
			args = intent.getExtras();
		}
		switchFragment(ImageAllFragment.class, args, ImageAllFragment.class.getName(),
				false);
	}

	private void initToolbar() {
		setTitle(R.string.photos_all);
	}
}
