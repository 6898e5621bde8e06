/*
 * Hosts GalleryFragment as the screen's only content. It first sets the toolbar title from a
 * string resource, then passes the launching intent's extras on as the fragment's arguments.
 */
package com.leaf.filemaster.image;

import android.content.Intent;
import android.os.Bundle;

import com.leaf.filemaster.base.BaseActivity;

import superfile.file.manager.R;

public class GalleryActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle args = new Bundle();
		if (null != intent) {
			args = intent.getExtras();
		}
		initToolbar();
		switchFragment(GalleryFragment.class, args, GalleryFragment.class.getName(),
				false);
	}

	private void initToolbar() {
		setTitle(R.string.home_gallery);
	}
}
