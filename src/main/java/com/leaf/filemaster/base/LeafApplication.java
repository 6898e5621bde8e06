/*
 * Application entry point. onCreate starts the analytics and Facebook SDKs and the background
 * image-loader setup. In the process named after the package it starts SyncService; in any other
 * named process it starts SyncServiceProcess; SyncServiceHelper starts in every process.
 * getAppContext returns the context stored here.
 */
package com.leaf.filemaster.base;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.pelrenex.android.adsdk.AdSdkHelper;
import com.facebook.FacebookSdk;
import com.leaf.filemaster.util.ProcessUtils;

public class LeafApplication extends Application {

	private static Context appContext;

	public ApplicationHelper appHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this.getApplicationContext();
		com.flurry.android.FlurryAgent.init(appContext, "YOUR_FLURRY_API_KEY");
		appHelper = new ApplicationHelper(getApplicationContext());
		FacebookSdk.sdkInitialize(getApplicationContext());
		com.facebook.appevents.AppEventsLogger.activateApp(this);
		appHelper.startBackgroundInit();
		String processName = ProcessUtils.getProcessName();
		// An empty process name starts neither SyncService nor SyncServiceProcess.
		if (!TextUtils.isEmpty(processName)) {
			if (processName.equals(getPackageName())) {
				appHelper.startSyncService();
			} else {
				appHelper.startSyncProcess();
			}
		}

		appHelper.startSyncHelper();
		AdSdkHelper.init(this);
	}

	public static Context getAppContext() {
		// Null until onCreate has run.
		return appContext;
	}
}
