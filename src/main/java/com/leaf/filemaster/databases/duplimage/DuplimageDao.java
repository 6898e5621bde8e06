/*
 * Static helpers that reach the duplimage table through DuplimageContentProvider's URI, looking up
 * a stored fingerprint or blur score by the pmd value and inserting or wiping records.
 */
package com.leaf.filemaster.databases.duplimage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class DuplimageDao {

    public static Uri insertRecord(Context context, ContentValues value) {
        Uri contentUri = DuplimageContentProvider.getContentUri();
        ContentResolver cr = context.getContentResolver();
        return cr.insert(contentUri, value);
    }

    public static String getFingerprint(Context context, String path) {
        String selection = "pmd =?";
        String[] selectionArgs = {path};
        String fingerprint = null;
        Uri cUri = DuplimageContentProvider.getContentUri();
        ContentResolver resolver = context.getContentResolver();
        // The provider returns null if its query fails, which the null check below covers.
        Cursor cursor = resolver.query(cUri, null, selection, selectionArgs, null);

        if (cursor!=null && cursor.getCount()>0) {
            // Only the first matching row is read; further rows with the same pmd value are
            // ignored.
            cursor.moveToFirst();
            final int column = cursor.getColumnIndexOrThrow("fp");
            fingerprint = cursor.getString(column);
        }
        if (cursor != null) cursor.close();
        return fingerprint;
    }

    public static long getBlurScore(Context context, String path) {
        String selection = "pmd =?";
        String[] selectionArgs = {path};
        // Stays 0 when no row matches or the query fails, so that result cannot be told apart from
        // a stored score of 0.
        long blurScore = 0;
        Uri cUri = DuplimageContentProvider.getContentUri();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(cUri, null, selection, selectionArgs, null);

        if (cursor!=null && cursor.getCount()>0) {
            cursor.moveToFirst();
            final int column = cursor.getColumnIndexOrThrow("bp");
            blurScore = cursor.getLong(column);
        }
        if (cursor != null) cursor.close();
        return blurScore;
    }

    /**
     * Drops and recreates the table through a new helper rather than through the provider, so
     * every row is erased and no change notification is sent.
     */
    public static void resetTable(Context context) {
        DuplimageDbHelper myDbHelper = new DuplimageDbHelper(context);
        myDbHelper.resetTable();
    }
}
