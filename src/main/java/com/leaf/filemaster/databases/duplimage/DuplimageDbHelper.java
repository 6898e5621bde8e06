package com.leaf.filemaster.databases.duplimage;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens duplimage.db at schema version 1001. pmd holds the MD5 of a file path, fp that file's
 * fingerprint and bp its blur score.
 */
public class DuplimageDbHelper extends SQLiteOpenHelper {

    public DuplimageDbHelper(Context context) {
        super(context, "duplimage.db", null, 1001);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops and recreates the table, so every stored row is lost on
        // upgrade.
        dropTable(db);
        createTable(db);
    }

    private void createTable(SQLiteDatabase db) {
        try {
            // pmd: file path, fp: fingerprint of the file, bp: blur score of the file
            String createTableSQL = "CREATE TABLE " + "duplimage" + "(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "pmd TEXT," +
                    "fp TEXT," +
                    "bp INTEGER" +
                    " );";
            db.execSQL(createTableSQL);
        } catch (SQLException ex) {
            throw ex;
        }
    }

    private void dropTable(SQLiteDatabase db) {
        try {
            String dropTableSQL = "DROP TABLE IF EXISTS " + "duplimage";
            db.execSQL(dropTableSQL);
        } catch (SQLException ex) {
            throw ex;
        }
    }

    /**
     * Drops and recreates the table on the cached writable connection, then closes it. A later
     * getWritableDatabase call reopens the file.
     */
    public void resetTable() {
        String dropTableSQL = "DROP TABLE IF EXISTS " + "duplimage";
        getWritableDatabase().execSQL(dropTableSQL);
        onCreate(getWritableDatabase());
        getWritableDatabase().close();
    }
}
