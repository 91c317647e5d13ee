/*
 * Provides one process-wide SQLiteOpenHelper. getInstance creates the helper on its first call and
 * returns the same object afterwards. The framework calls onCreate the first time the database is
 * opened, and it runs a single SQL statement and logs. onUpgrade leaves the schema as it is.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String tag = StringDecryptor.decrypt("");
    private static final int version = 1;

    private static final String createTableSql = StringDecryptor.decrypt("");
    private static final String dropTableSql = StringDecryptor.decrypt("");
    private static final String tableName = StringDecryptor.decrypt("");

    private static DatabaseHelper instance = null;

    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Wrapping the application context keeps the cached helper from holding on to the
            // caller's Activity or Service.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, StringDecryptor.decrypt(""), null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(StringDecryptor.decrypt(""));
        Log.d(this.getClass().getName(), StringDecryptor.decrypt(""));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
