/*
 * Creates backup.db with one trashbackup table that records each backed-up file's folder, name,
 * optional album URL, type and deletion time; TrashImagesContentProvider opens it through this
 * helper.
 */
package com.leaf.filemaster.databases.recycle;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrashBackupDbHelper extends SQLiteOpenHelper {

    public TrashBackupDbHelper(Context context) {
        super(context, "backup.db", null, 1000);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades drop the table and recreate it empty, losing every backup record.
        dropTable(db);
        createTable(db);
    }

    private void createTable(SQLiteDatabase db) {
        try {
            // file_path keeps the parent folder and file_name the last path part, as
            // TrashBackupManager splits them; delete_time holds milliseconds.
            String createTableSQL = "CREATE TABLE " + "trashbackup" + "(" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "file_path" + " TEXT," +
                    "file_name" + " TEXT," +
                    "album_url" + " TEXT," +
                    "file_type" + " INTEGER," +
                    "delete_time" + " LONG"+ " );";
            db.execSQL(createTableSQL);
        } catch (SQLException ex) {
            throw ex;
        }
    }

    private void dropTable(SQLiteDatabase db) {
        try {
            String dropTableSQL = "DROP TABLE IF EXISTS " + "trashbackup";
            db.execSQL(dropTableSQL);
        } catch (SQLException ex) {
            throw ex;
        }
    }
}
