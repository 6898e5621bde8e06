/*
 * Records files moved to the trash in the trashbackup table through TrashImagesContentProvider,
 * and lists or removes those records. Writes from backupFileAsync go through one lazily created
 * background thread, while the other methods run on the caller's thread using the application
 * context.
 */
package com.leaf.filemaster.databases.recycle;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.leaf.filemaster.base.LeafApplication;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrashBackupManager {
    private static ExecutorService executor;

    public static Uri insertRecord(ContentValues value) {
        Context context = LeafApplication.getAppContext();
        Uri contentUri = TrashImagesContentProvider.getContentUri(context, 1);
        ContentResolver cr = context.getContentResolver();
        return cr.insert(contentUri, value);
    }

    /**
     * A record is removed only when both its folder and its file name match, the same split that
     * backupFileAsync stores.
     */
    public static void deleteRecord(String filePath, String fileName) {
        Context context = LeafApplication.getAppContext();
        String selection = "file_path" + "= ? " + " AND " +
                "file_name" + " = ?";
        String[] selectionArgs = new String[]{filePath, fileName};
        context.getContentResolver().delete(TrashImagesContentProvider.getContentUri(context, 1), selection, selectionArgs);
    }

    public static Cursor queryAll(Context context) {
        String sortOrder = "_id" + " DESC";
        // Every record, newest _id first; the cursor may be null and the caller must close it.
        return context.getContentResolver().query(TrashImagesContentProvider.getContentUri(context, 1), null,
            					null, null, sortOrder);
    }

    public static int daysSince(long timeStamp) {
        long delta = System.currentTimeMillis() - timeStamp;
        // Whole days elapsed, counted from 1: 36 hours gives 129600000 / 86400000 = 1, plus 1 = 2,
        // and a time just now gives 1.
        int daysNow = (int) (delta / (1000*60*60*24)) + 1;
        return daysNow;
    }

    public static void backupFileAsync(final String filePath, final String albumUrl, final int fileType) {
        if (executor == null) {
            // Created on first use and reused, so backups are inserted one at a time in submission
            // order.
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                ContentValues value = new ContentValues();
                // For "/sdcard/DCIM/a.jpg" this stores "/sdcard/DCIM" here and "a.jpg" below.
                value.put("file_path", file.getParent());
                value.put("file_name", file.getName());
                if (!TextUtils.isEmpty(albumUrl)) {
                    value.put("album_url", albumUrl);
                }
                value.put("file_type", fileType);
                // The time the task runs, not the time backupFileAsync was called.
                value.put("delete_time", System.currentTimeMillis());
                if (file!=null) {
                    Log.d("TrashBackup", "file : " + file.getName() + " " + file.getParent() + " album_url: " + albumUrl);
                }
                TrashBackupManager.insertRecord(value);
            }
        });
    }

}
