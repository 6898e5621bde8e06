package com.leaf.filemaster.recycle;

import android.content.Intent;
import android.os.Bundle;

import com.leaf.filemaster.base.BaseActivity;

import superfile.file.manager.R;

public class RecycleBinActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.apps_recycle);
		Intent intent = getIntent();
		Bundle args = new Bundle();
		if (intent != null) {
			// The fragment gets the starting intent's extras as its arguments; with no extras,
			// getExtras gives null.
			args = intent.getExtras();
		}
		switchFragment(RecycleBinFragment.class, args, RecycleBinFragment.class.getName(), false);
	}
}
