/*
 * Reads an APK archive on disk into a plain record of label, package name, version, path and size,
 * and compares its version code with any installed package of the same name to set installStatus.
 * The File constructor fills the path and size first, then parseApkFile reads the archive. The
 * empty constructor, a null context or a path that is not a regular file leave the fields at their
 * defaults.
 */
package com.leaf.filemaster.appmanager.apk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

public class ApkInfo {

	public String appLabel;
	public String packageName;
	public String versionName;
	public int versionCode;

	public long installTime;
	public long fileSize;
	public String filePath;

	public boolean sectionHeader = false;
	public boolean checked = false;
	// 0 : uninstall
	// 1 : is installed
	// 2 : higher than installed version
	// 3 : lower than installed version
	public int installStatus = 0;

	public ApkInfo() {
	}

	public ApkInfo(Context context, File file) {
		if (context == null)
			return;
		if (file == null || !file.isFile())
			return;
		filePath = file.getAbsolutePath();
		fileSize = file.length();
		parseApkFile(context, file);
	}

	private void parseApkFile(Context context, File file) {
		if (context == null)
			return;
		PackageManager pm = context.getPackageManager();
		PackageInfo pkgInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_CONFIGURATIONS);
		if (pkgInfo != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				// Points the parsed application info at the archive so loadLabel can read the
				// label from the uninstalled file; filePath must already be set, which the
				// constructor does before calling here.
				pkgInfo.applicationInfo.sourceDir = filePath;
				pkgInfo.applicationInfo.publicSourceDir = filePath;
			}
			appLabel = pkgInfo.applicationInfo.loadLabel(pm).toString();
			packageName = pkgInfo.packageName;
			versionName = pkgInfo.versionName;
			versionCode = pkgInfo.versionCode;
			try {
				// With no installed package of that name the lookup throws and installStatus stays
				// 0; for example, an archive with versionCode 5 against installed 3 gives 2.
				PackageInfo installedInfo = pm.getPackageInfo(packageName, 0);
				if (installedInfo != null) {
					if (versionCode == installedInfo.versionCode) {
						installStatus = 1;
					} else {
						if (versionCode > installedInfo.versionCode) {
							installStatus = 2;
						} else if (versionCode < installedInfo.versionCode) {
							installStatus = 3;
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}

}
