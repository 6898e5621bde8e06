package com.leaf.filemaster.appmanager;

import android.content.Intent;
import android.os.Bundle;

import com.leaf.filemaster.base.BaseActivity;

import superfile.file.manager.R;

public class AppManagerActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.home_apps);
		Intent intent = getIntent();
		Bundle args = new Bundle();
		if (intent != null) {
			// The fragment gets the starting intent's extras as its arguments; with no extras,
			// getExtras gives null.
			args = intent.getExtras();
		}
		switchFragment(AppManagerTabs.class, args, AppManagerTabs.class.getName(), false);
	}
}
