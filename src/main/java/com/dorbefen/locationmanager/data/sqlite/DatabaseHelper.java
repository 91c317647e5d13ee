package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String tag = DatabaseSupport.StringDecoder.decode("");
    private static final int version = 1;

    private static final String createTableSql = DatabaseSupport.StringDecoder.decode("");
    private static final String dropTableSql = DatabaseSupport.StringDecoder.decode("");
    private static final String tableName = DatabaseSupport.StringDecoder.decode("");

    private static DatabaseHelper instance = null;

    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DatabaseSupport.StringDecoder.decode(""), null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DatabaseSupport.StringDecoder.decode(""));
        Log.d(this.getClass().getName(), DatabaseSupport.StringDecoder.decode(""));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
