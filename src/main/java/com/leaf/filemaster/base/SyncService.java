/*
 * IntentService that rebuilds the installed-apps table on its worker thread each time it receives
 * an intent. It clears the table, queries every activity in the launcher category and writes one
 * row per match. Each row holds the label, package, source path, version, system flag, install and
 * update times, and APK size.
 */
package com.leaf.filemaster.base;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.leaf.filemaster.databases.myapps.AppsDao;
import com.leaf.filemaster.util.AppUtils;

import java.util.List;

public class SyncService extends IntentService {

	private Context appContext;

	public SyncService() {
		super("SyncService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		appContext = getApplicationContext();
		syncInstalledApps(appContext);
	}

	public synchronized void syncInstalledApps(Context context) {
		// The table is cleared before the query, so readers during the sync may see it partly
		// filled.
		AppsDao.resetTable(context);
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager manager = context.getPackageManager();
		// Every launcher activity is visited, so a package with two launcher activities is looked
		// up and passed to insertApp twice.
		List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
		for (int i = 0; i < infos.size(); i++) {
			ResolveInfo info = infos.get(i);
			try {
				String packname = info.activityInfo.packageName;
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packname, 0);
				// Any nonzero FLAG_SYSTEM bit marks a system app.
				boolean systemapp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
				ContentValues record = new ContentValues();
				record.put("name", packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
				record.put("package", packageInfo.packageName);
				record.put("path", packageInfo.applicationInfo.sourceDir);
				record.put("version", packageInfo.versionName);
				record.put("versioncode", packageInfo.versionCode);
				// Every row is inserted with status 0.
				record.put("status", 0);
				// stored as 0 for system apps and 1 for user apps
				record.put("systemapp", systemapp ? 0 : 1);
				record.put("updatetime", packageInfo.lastUpdateTime);
				record.put("fisttime", packageInfo.firstInstallTime);
				record.put("apksize", AppUtils.getApkSize(context, packageInfo));
				AppsDao.insertApp(context, record);
			} catch (PackageManager.NameNotFoundException e) {
				Log.d("SyncService", e.toString());
			}
		}
	}
}
