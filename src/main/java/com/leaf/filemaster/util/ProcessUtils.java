package com.leaf.filemaster.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.leaf.filemaster.base.LeafApplication;

public class ProcessUtils {

    /**
     * The name Android reports for the current process, or null when it is not listed.
     */
    public static String getProcessName() {
        ActivityManager manager = (ActivityManager) LeafApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Only the entry with this process's pid matches, so a second process such as
        // "<package>:sync" gets its own name.
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }
}
