/*
 * Static helpers over AppsContentProvider for inserting app rows, listing them split by the
 * systemapp flag, updating by package name and wiping the table.
 */
package com.leaf.filemaster.databases.myapps;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class AppsDao {
    /**
     * 将app的信息插入到数据库中
     */
    public static Uri insertApp(Context context, ContentValues values) {
        Uri contentUri = AppsContentProvider.getContentUri(context, 1);
        ContentResolver cr = context.getContentResolver();
        return cr.insert(contentUri, values);
    }

    /**
     * 查询系统软件
     */
    public static Cursor querySystemApps(Context context){
        // Only rows with systemapp 0 and status 0, newest _id first; the cursor may be null and is
        // the caller's to close.
        String selection = "systemapp" + "= ? AND " + "status" + "= ? ";
        String[] selectionArgs = {String.valueOf(0),String.valueOf(0)};
        String sortOrder = "_id" + " DESC";
        return context.getContentResolver().query(AppsContentProvider.getContentUri(context, 1), null, selection, selectionArgs, sortOrder);
    }

    /**
     * 查询非系统软件
     */
    public static Cursor queryUserApps(Context context){
        String selection = "systemapp" + "= ? AND " + "status" + "= ? ";
        // Same filter with systemapp 1, ordered by updatetime so the most recently updated rows
        // come first.
        String[] selectionArgs = {String.valueOf(1),String.valueOf(0)};
        String sortOrder = "updatetime" + " DESC";
        return context.getContentResolver().query(AppsContentProvider.getContentUri(context, 1), null, selection, selectionArgs, sortOrder);
    }

    /**
     * 根据包名更新app表的记录
     */
    public static void updateAppByPackage(Context context,ContentValues values,String packageName){
        ContentResolver resolver = context.getContentResolver();
        // Every row with a matching package is updated; nothing is inserted when no row matches,
        // and the row count is discarded.
        String where = "package" + "= ? ";
        String[] whereArgs = {packageName};
        resolver.update( AppsContentProvider.getContentUri(context, 1), values, where, whereArgs);
    }

    /**
     * Bypasses the provider, so all rows are dropped without notifying observers.
     */
    public static void resetTable(Context context) {
        AppsDbHelper myDbHelper = new AppsDbHelper(context);
        myDbHelper.resetTable();
    }
}
