package com.leaf.filemaster.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.File;

public class AppUtils {

    /**
     * Size in bytes of the app's installed APK file.
     */
    public static long getApkSize(Context context, PackageInfo packageInfo) {
        // Only the base APK is measured; split APKs are not added. A missing file gives 0.
        return new File(packageInfo.applicationInfo.sourceDir).length();
    }

    /**
     * Starts the launcher activity of the given package.
     */
    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        context.startActivity(intent);
    }
}
