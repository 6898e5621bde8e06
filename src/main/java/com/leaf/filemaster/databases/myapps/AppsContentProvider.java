/*
 * Serves the appsinfo table of myapps.db through one content URI, passing insert, query, update
 * and delete straight to the AppsDbHelper made in onCreate. Writes notify the caller's uri and
 * query cursors watch it, so a cursor over this table is told of later changes made through the
 * provider. Any exception is caught and the default result returned: Uri.EMPTY, 0 or a null
 * cursor.
 */
package com.leaf.filemaster.databases.myapps;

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

public class AppsContentProvider extends ContentProvider {
    private static final UriMatcher uriMatcher;

    static {
        // contentUri is declared below; assigning it here is legal because it is a plain
        // assignment in a static initializer and the declaration has no initializer of its own.
        contentUri = Uri.parse("content://com.leaf.filemaster.databases.myapps.apps" + File.separator + "appsinfo");
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.leaf.filemaster.databases.myapps.apps", "appsinfo", 1);
    }

    private static final Uri contentUri;

    /**
     * The context argument is not read; only code 1 maps to a URI and any other code returns null.
     */
    public static Uri getContentUri(Context context, int uriCode) {
        switch (uriCode) {
            case 1:
                return contentUri;
        }
        return null;
    }

    private SQLiteOpenHelper dbHelper = null;

    public AppsContentProvider() {
    }

    @Override
    public boolean onCreate() {
        dbHelper = new AppsDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("appsinfo");
            // A null projection returns every column.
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
            long rowId = db.insert("appsinfo", null, values);
            // -1 means the insert failed, so no observers are notified then.
            if (rowId != -1) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            // The returned URI is the content URI plus "/" and the new row id, for example
            // ".../appsinfo/12".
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
            ret = db.delete("appsinfo", selection, selectionArgs);
            // Observers are notified even when zero rows were deleted.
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
            ret = db.update("appsinfo", values, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
        }
        return ret;
    }
}
