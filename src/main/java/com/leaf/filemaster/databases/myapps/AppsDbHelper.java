/*
 * Creates and versions myapps.db, which holds the appsinfo table that AppsContentProvider reads
 * and writes.
 */
package com.leaf.filemaster.databases.myapps;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppsDbHelper extends SQLiteOpenHelper {

    public AppsDbHelper(Context context) {
        // Version 1000; raising it triggers onUpgrade, which throws all stored rows away.
        super(context, "myapps.db", null, 1000);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // On any upgrade the table is dropped and rebuilt empty rather than migrated.
        dropTable(db);
        createTable(db);
    }

    private void createTable(SQLiteDatabase db) {
        try {
            // SQLite has no LONG type; those columns get integer affinity, so millisecond times
            // and sizes are stored as integers.
            String createTableSQL = "CREATE TABLE " + "appsinfo" + "(" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "icon" + " TEXT," +
                    "version" + " TEXT," +
                    "package" + " TEXT," +
                    "name" + " TEXT," +
                    "apksize" + " LONG," +
                    "path" + " TEXT," +
                    "status" + " INTEGER," +
                    "versioncode" + " TEXT," +
                    "systemapp" + " INTEGER," +
                    "fisttime" + " LONG," +
                    "updatetime" + " LONG" + " );";
            db.execSQL(createTableSQL);
        } catch (SQLException ex) {
            throw ex;
        }
    }

    private void dropTable(SQLiteDatabase db) {
        try {
            String dropTableSQL = "DROP TABLE IF EXISTS " + "appsinfo";
            db.execSQL(dropTableSQL);
        } catch (SQLException ex) {
            throw ex;
        }
    }

    /**
     * getWritableDatabase returns the same open database on each call here, so the drop, the
     * create and the close act on one connection; the close releases it until the next open.
     */
    public void resetTable() {
        String dropTableSQL = "DROP TABLE IF EXISTS " + "appsinfo";
        getWritableDatabase().execSQL(dropTableSQL);
        onCreate(getWritableDatabase());
        getWritableDatabase().close();
    }
}
