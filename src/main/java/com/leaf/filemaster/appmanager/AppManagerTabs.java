/*
 * Sets up the app manager's two tabs: installed apps shown by AppListFragment and APK files shown
 * by ApkListFragment.
 */
package com.leaf.filemaster.appmanager;

import android.os.Bundle;

import com.leaf.filemaster.base.BaseActivity2;

import superfile.file.manager.R;

/****
 * Apps Tabs管理
 * 
 *
 */
public class AppManagerTabs extends BaseActivity2 {

	@Override
	protected void setupTabs() {
		String title = getResString(R.string.apk_manager_apps);
		Class<?> clss = AppListFragment.class;
		Bundle params = new Bundle();
		// Each tab gets an empty Bundle. A null title falls back to a second lookup of the same
		// string resource.
		adapter.addTab(
				(title == null) ? getResString(R.string.apk_manager_apps) : title,
				clss.getName(), params, getResString(R.string.apk_manager_apps));

		title = getResString(R.string.apk_manager_apk_files);
		clss = ApkListFragment.class;
		params = new Bundle();
		adapter.addTab((title == null) ? getResString(R.string.apk_manager_apk_files)
				: title, clss.getName(), params, getResString(R.string.apk_manager_apk_files));
	}
}
