/*
 * Computes the byte totals used by the storage screen by querying the media store, the app
 * database and APK files, summing a size per row. One lazily created instance holds the
 * application context. Every method closes its cursor in finally and swallows exceptions,
 * returning whatever was summed before the failure, or 0 if it failed at once.
 */
package com.leaf.filemaster.storage.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.leaf.filemaster.appmanager.apk.ApkInfo;
import com.leaf.filemaster.base.LeafApplication;
import com.leaf.filemaster.databases.myapps.AppsDao;
import com.leaf.filemaster.util.MediaFileUtils;

import java.io.File;

public class StorageSizeHelper {

    private Context context;
    private static StorageSizeHelper instance;

    private StorageSizeHelper() {
        context = LeafApplication.getAppContext();
    }

    /**
     * Creates the instance on a call that finds the field still null.
     */
    public static StorageSizeHelper getInstance() {
        if (instance == null) {
            instance = new StorageSizeHelper();
        }
        return instance;
    }

    /**
     * Sums the apksize column over the rows from AppsDao.queryUserApps. A null or empty cursor
     * gives 0.
     */
    public long getUserAppsSize() {
        long size = 0;
        Cursor c = null;
        try {
            c = AppsDao.queryUserApps(context);
            if (c != null && c.moveToFirst()) {
                do {
                    // getColumnIndexOrThrow throws if the cursor has no apksize column, and the
                    // catch then returns the total so far.
                    size += c.getLong(c.getColumnIndexOrThrow("apksize"));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return size;
    }

    public long getAudioSize(){
        long size = 0;
        Cursor c = null;
        try {
            // A null projection asks for every column, though only SIZE is read; the sort order
            // has no effect on the sum.
            c = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    null, null, "date_modified DESC ");
            if (c != null && c.moveToFirst()) {
                do {
                    size += c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return size;
    }
    public long getDocumentSize(){
        long size = 0;
        Cursor c = null;
        try {
            Uri uri = MediaStore.Files.getContentUri("external");
            // Only rows whose mime_type exactly equals one of these five types are counted.
            String selection = "(mime_type=='application/pdf')OR(mime_type=='text/plain')OR(mime_type=='application/msword')" + "" +
                    "OR(mime_type=='text/xml')OR(mime_type=='text/html')";
            // Sorting by size does not change the total.
            c = context.getContentResolver().query(uri, null, selection, null,
                    "_size DESC");
            if (c != null && c.moveToFirst()) {
                do {
                    size += c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return size;
    }
    public long getVideoSize(){
        long size = 0;
        Cursor c = null;
        try {
            // Sums the SIZE column of every external video row; the title ordering does not affect
            // the result.
            c = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null,
                    null, "title");
            if (c != null && c.moveToFirst()) {
                do {
                    size += c
                            .getLong(c
                                    .getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return size;
    }
    public long getImageSize(){
        long size = 0;
        Cursor c = null;
        try {
            // Sums the SIZE column of every external image row; the newest-first order does not
            // affect the total.
            c = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,
                    null, "date_modified DESC");
            if (c != null && c.moveToFirst()) {
                do {
                    size += c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return size;
    }

    /**
     * Sums the file sizes of APK files found through MediaFileUtils.queryMediaFiles with the .apk
     * argument, counting a file only when ApkInfo gives it a non-empty label and an install status
     * of 0, 1, 2 or 3. Both status branches add the same amount.
     */
    public long getApkFilesSize(Activity activity) {
        long apkSize = 0;
        Cursor cursor = MediaFileUtils.queryMediaFiles(activity, ".apk");
        // The loop is a do-while, so its body runs once even on an empty cursor; reading that row
        // throws, and the catch leaves the result at 0.
        cursor.moveToFirst();
        try {
            do {
                int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                // The DATA column is read as the file path handed to ApkInfo.
                String path = cursor.getString(pathIndex);
                File file = new File(path);
                ApkInfo apkInfo = new ApkInfo(activity, file);
                if (apkInfo != null && apkInfo.appLabel != null && apkInfo.appLabel.length() > 0) {
                    if (apkInfo.installStatus == 1
                            || apkInfo.installStatus == 2) {
                        apkSize += apkInfo.fileSize;
                    } else if (apkInfo.installStatus == 0
                            || apkInfo.installStatus == 3) {
                        apkSize += apkInfo.fileSize;
                    }
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
        } finally {
            // Closes the cursor unless it is already closed, whether the loop finished or threw.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return apkSize;
    }

}
