package com.leaf.filemaster.appmanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Hands packages to the system installer and uninstaller. Keeps the application context.
 */
public class AppManager {
	private Context context;

	private AppManager(Context context) {
		// The application context lets a manager outlive the calling activity; without an
		// activity, each start below needs FLAG_ACTIVITY_NEW_TASK.
		this.context = context.getApplicationContext();
	}

	/**
	 * Builds a new manager on every call; nothing is shared between callers.
	 */
	public static AppManager getInstance(Context context) {
		return new AppManager(context);
	}

	public void uninstall(String packageName) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public void installApk(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
