/*
 * Gives the trashbackup table in backup.db a content URI and turns each insert, query, update and
 * delete into the matching SQLite call through a TrashBackupDbHelper made in onCreate. Writes call
 * notifyChange on the caller's uri and query cursors are registered on that uri, so cursors over
 * the trash records learn of changes. Each method catches every exception and returns its default
 * instead: a null cursor, Uri.EMPTY or 0.
 */
package com.leaf.filemaster.databases.recycle;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.File;

public class TrashImagesContentProvider extends ContentProvider {

    private static final UriMatcher uriMatcher;

    static {
        // Assigning the final field before its declaration below is legal here, since the
        // declaration carries no initializer.
        contentUri = Uri.parse("content://com.leaf.filemaster.databases.recycle.recycle_backup" + File.separator + "trashbackup");
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.leaf.filemaster.databases.recycle.recycle_backup", "trashbackup", 1);
    }

    private static final Uri contentUri;

    /**
     * Only code 1 yields the URI; any other code gives null, and context is not used.
     */
    public static Uri getContentUri(Context context, int uriCode) {
        switch (uriCode) {
            case 1:
                return contentUri;
        }
        return null;
    }
    private SQLiteOpenHelper dbHelper = null;

    public TrashImagesContentProvider() {
    }

    @Override
    public boolean onCreate() {
        dbHelper = new TrashBackupDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("trashbackup");
            // Always the trashbackup table, whatever uri is given; a null sortOrder leaves the
            // order to SQLite.
            cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);

        } catch (Exception e) {
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri ret = Uri.EMPTY;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long rowId = db.insert("trashbackup", null, values);
            // Observers hear only of a successful insert, while the returned URI is built either
            // way, ending in "/-1" on failure.
            if (rowId != -1) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            ret = Uri.parse(getContentUri(getContext(), 1) + "/" + rowId);
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int ret = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ret = db.delete("trashbackup", selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int ret = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Returns the count of changed rows; the uri is notified even when it is 0.
            ret = db.update("trashbackup", values, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
        }
        return ret;
    }
}
