/*
 * Exposes the single duplimage SQLite table through one content URI so other components can
 * insert, query, update and delete its rows via a ContentResolver. onCreate builds the
 * DuplimageDbHelper that every operation opens its database from, so it must run before any of
 * them. Each write calls notifyChange on the caller's uri, and each query cursor registers on that
 * uri, so observers of a cursor can reload after a change. Every operation catches any exception
 * and returns its default value instead: 0, Uri.EMPTY or null.
 */
package com.leaf.filemaster.databases.duplimage;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.File;

public class DuplimageContentProvider extends ContentProvider {
    private static final UriMatcher uriMatcher;
    private static final Uri contentUri;

    static {
        // Built from the authority and the table path joined by File.separator, which is "/" on
        // Android; insert appends "/" and the row id to it.
        contentUri = Uri.parse("content://com.leaf.filemaster.databases.duplimage" + File.separator + "duplimage");
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.leaf.filemaster.databases.duplimage", "duplimage", 1);
    }

    public static Uri getContentUri() {
        return contentUri;
    }

    private SQLiteOpenHelper dbHelper = null;

    public DuplimageContentProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int ret = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // A null selection deletes every row; ret is the number of rows removed.
            ret = db.delete("duplimage", selection, selectionArgs);
            Context context = this.getContext();
            ContentResolver resolver = context.getContentResolver();
            resolver.notifyChange(uri, null);
        } catch (Exception e) {
        }

        return ret;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnUri = Uri.EMPTY;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long rowId = db.insert("duplimage", null, values);
            // db.insert returns -1 on failure, so observers are notified only when a row was
            // actually written.
            if (rowId != -1) {
                Context context = this.getContext();
                ContentResolver resolver = context.getContentResolver();
                resolver.notifyChange(uri, null);
            }

            // For row 7 this yields the content URI followed by "/7"; a failed insert yields one
            // ending in "/-1".
            returnUri = Uri.parse(getContentUri() + "/" + rowId);
        } catch (Exception e) {
        }

        return returnUri;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DuplimageDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
                sqLiteQueryBuilder.setTables("duplimage");
                // No grouping or having clause is applied, and the table is always duplimage
                // whatever uri is passed.
                cursor = sqLiteQueryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {

        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int result = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            result = db.update("duplimage", values, selection, selectionArgs);
            // Observers are notified even when no row matched.
            getContext().getContentResolver().notifyChange(uri, null);

        } catch (Exception e) {
        }
        return result;
    }
}
