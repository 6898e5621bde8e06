/*
 * Shows one image bucket. It titles the screen with the bucket_name extra, which GalleryFragment
 * sets when a folder row is tapped, and hands every extra, including bucket_id, to
 * ImageSelectFragment.
 */
package com.leaf.filemaster.image;

import android.content.Intent;
import android.os.Bundle;

import com.leaf.filemaster.base.BaseActivity;

public class ImagesBucketActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle args = new Bundle();
		if (null != intent) {
			args = intent.getExtras();
			setBucketTitle(args.getString("bucket_name"));
		}
		switchFragment(ImageSelectFragment.class, args, ImageSelectFragment.class.getName(),
				false);
	}

	private void setBucketTitle(String title) {
		setTitle(title);
	}
}
