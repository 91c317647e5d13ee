/*
 * Stores location records as rows of one SQLite table, implementing LocationStore on top of the
 * writable database that DatabaseHelper provides. Each method first gets the handle through
 * getDatabase, which reopens it when it is null or closed. It then synchronizes on that handle, so
 * calls made through the same handle run one at a time. Records move through a flag column:
 * takeNext and takeBatch read rows and set the flag to 1, the reset methods set it back to 0, and
 * the delete methods remove rows by id, uuid or status. Every table name, column name and clause
 * fragment comes from StringDecryptor.decrypt.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SqliteLocationDao implements LocationStore {
    private static final String TAG = StringDecryptor.decrypt("");

    /**
     * Cached handle shared by every method. getDatabase replaces it whenever it is null or closed,
     * so the DAO can still be used after close().
     */
    private SQLiteDatabase database;
    private Context context;

    public SqliteLocationDao(Context context) {
        this.context = context;
        // Opens the database eagerly, so a failure to open is logged while the DAO is being built
        // rather than on first use.
        getDatabase();
    }

    /**
     * Returns the cached handle and reopens it only when needed. If
     * SQLiteCantOpenDatabaseException is thrown, it logs the error and returns the field's
     * previous value unchanged, which is null if the database was never opened.
     */
    private SQLiteDatabase getDatabase() {
        if(database == null || !database.isOpen()) {
            try {
                database = DatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.i(StringDecryptor.decrypt(""));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.e(StringDecryptor.decrypt(""));
                e.printStackTrace();
            }
        }
        return database;
    }


    /**
     *
     * @return {List<LocationRecord>}
     */
    @Override
    public List getAll() {
        List records = new ArrayList();

        SQLiteDatabase db = getDatabase();

        Cursor cursor = null;

        // The lock object is the handle itself, so a reopened handle brings a new lock.
        synchronized (db) {
            try {
                // Queries every column of every row with no selection, grouping, order or limit.
                // Each row is converted by readRecord.
                cursor = db.query(false,
                        StringDecryptor.decrypt(""),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
                while (cursor.moveToNext()) {
                    LocationRecord r = readRecord(cursor);
                    records.add(r);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return records;
    }

    /**
     * Takes up to limit records
     *
     * @return {List<LocationRecord>}
     */
    @Override
    public List takeBatch(Integer limit) {
        List records = new ArrayList();

        SQLiteDatabase db = getDatabase();

        Cursor cursor = null;

        String sLimit = null;
        // limit is unboxed here, so it must not be null. A value of 0 or less leaves sLimit null,
        // which queries with no LIMIT. For example, 50 becomes the string "50".
        if (limit > 0) {
            sLimit = limit.toString();
        }

        synchronized (db) {
            try {
                cursor = db.query(false,
                        StringDecryptor.decrypt(""),
                        null,
                        StringDecryptor.decrypt(""),
                        null,
                        null, // GROUP BY
                        null, // HAVING
                        null, //ORDER BY
                        sLimit);

                // Holds column 0 of each row read, so that one update can flag the whole batch.
                List ids = new ArrayList();

                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0));
                    LocationRecord r = readRecord(cursor);
                    records.add(r);
                }
                // A single update sets the flag to 1 on every row just read. Its where clause is a
                // decrypted prefix, then the ids joined by a decrypted separator, then a decrypted
                // suffix. If no rows were read, the join adds an empty string between prefix and
                // suffix.
                ContentValues data = new ContentValues();
                data.put(StringDecryptor.decrypt(""), 1);
                int rows = db.update(
                        StringDecryptor.decrypt(""),
                        data,
                        StringDecryptor.decrypt("") +
                                TextUtils.join(StringDecryptor.decrypt(""), ids) +
                                StringDecryptor.decrypt(""),
                        null);
                TSLog.i(StringDecryptor.decrypt("") + rows + StringDecryptor.decrypt(""));

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return records;
    }

    /**
     * Delete a record
     *
     * @param record
     * @return {boolean}
     */
    @Override
    public boolean deleteRecord(LocationRecord record) {
        SQLiteDatabase db = getDatabase();
        boolean success = false;

        synchronized (db) {
            // Deletes by id inside a transaction. setTransactionSuccessful before endTransaction
            // commits the delete.
            db.beginTransaction();
            int rows = 0;
            rows = db.delete(
                    StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""),
                    new String[]{record.id.toString()});
            // Only exactly one deleted row counts as success. If no row matched, a warning is
            // logged and the method returns false.
            if (rows == 1) {
                TSLog.i(StringDecryptor.decrypt("")  + record.uuid);
            } else {
                TSLog.w(StringDecryptor.decrypt("") + record.uuid);
            }
            db.setTransactionSuccessful();
            db.endTransaction();

            success = (rows == 1);
        }

        return success;
    }

    /**
     * Delete a list of records
     *
     * @param records
     */
    @Override
    public void deleteRecords(List records) {
        SQLiteDatabase db = getDatabase();
        int rows;
        List ids = new ArrayList();
        // Each element is cast to LocationRecord, so any other element type throws
        // ClassCastException before the database is touched.
        for (Object r : records) {
            ids.add(((LocationRecord) r).id);
        }
        synchronized (db) {
            db.beginTransaction();
            // One delete covers all ids, using the same prefix, joined ids and suffix pattern as
            // takeBatch.
            rows = db.delete(
                    StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt("") +
                            TextUtils.join(StringDecryptor.decrypt(""), ids) +
                            StringDecryptor.decrypt(""),
                    null);

            // Records are marked deleted only when the row count equals the list size. For
            // example, 5 records with 4 rows removed logs a warning and marks none, even though 4
            // rows are gone. A duplicate id in the list lowers the count in the same way.
            if (rows == records.size()) {
                TSLog.i(StringDecryptor.decrypt("") + rows + StringDecryptor.decrypt(""));
                for (Object r : records) {
                    ((LocationRecord) r).deleted = true;
                }
            } else {
                TSLog.w(StringDecryptor.decrypt("") +
                        rows +
                        StringDecryptor.decrypt(""));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Clear all records
     *
     * @return {boolean}
     */
    @Override
    public boolean deleteAll() {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            // A null where clause removes every row. The method returns true whatever the outcome.
            db.delete(StringDecryptor.decrypt(""), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return true;
    }

    /**
     * Delete the record with the given uuid
     *
     * @return {boolean} whether a record was deleted
     */
    public boolean destroy(String uuid) {
        SQLiteDatabase db = getDatabase();
        int rows;
        synchronized (db) {
            // Deletes by the uuid argument, without a transaction. Returns true only when exactly
            // one row was removed.
            rows = db.delete(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), new String[]{uuid});
        }
        return rows == 1;
    }

    @Override
    public int count() {
        SQLiteDatabase db = getDatabase();

        int count = 0;
        String countQuery = StringDecryptor.decrypt("");
        Cursor cursor = null;
        synchronized (db) {
            try {
                // Runs the decrypted raw query and takes column 0 of its first row as the count.
                cursor = db.rawQuery(countQuery, null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return count;
    }


    @Override
    public void close() {
        // Closes only an open handle. The next method call reopens it through getDatabase.
        if (database != null && database.isOpen()) {
            TSLog.boxRow(StringDecryptor.decrypt(""));
            database.close();
        }
    }

    /**
     * Builds a record bound to this store from three columns looked up by name: one int followed
     * by two strings.
     */
    private LocationRecord readRecord(Cursor cursor) {
        return new LocationRecord(this,
                cursor.getInt(cursor.getColumnIndex(StringDecryptor.decrypt(""))),
                cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(""))),
                cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt("")))
        );
    }


    /**
     * Puts three values: the full JSON text, one string field read from the JSON, and a flag of 0.
     * If that field is missing, JSONException is logged and the values hold only the JSON text,
     * because the first put cannot throw.
     */
    private ContentValues toContentValues(JSONObject json) {
        ContentValues values = new ContentValues();

        try {
            values.put(StringDecryptor.decrypt(""), json.toString());
            values.put(StringDecryptor.decrypt(""), json.getString(StringDecryptor.decrypt("")));
            values.put(StringDecryptor.decrypt(""), 0);
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
            e.printStackTrace();
        }
        return values;
    }

    @Override
    public boolean insert(JSONObject data, int maxRecordsToPersist) {
        SQLiteDatabase db = getDatabase();
        // Values are built before taking the lock, so parsing the JSON does not hold up other
        // database callers.
        ContentValues values = toContentValues(data);
        long rowId;

        synchronized (db) {
            db.beginTransaction();

            // SQLiteDatabase.insert returns -1 on failure, which the check after the transaction
            // relies on.
            rowId = db.insert(StringDecryptor.decrypt(""), null, values);
            try {
                // Reads the same field again only for the log line. A missing field is printed and
                // does not stop the commit.
                String uuid = data.getString(StringDecryptor.decrypt(""));
                TSLog.i(StringDecryptor.decrypt("") + uuid);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
        // deleteById runs outside the lock, and only after a successful insert. A negative
        // maxRecordsToPersist skips it: -1 makes no call, while 0 calls deleteById(0).
        if (rowId > -1) {
            if (maxRecordsToPersist >= 0) {
                deleteById(maxRecordsToPersist);
            }
        } else {
            TSLog.e(StringDecryptor.decrypt("") + rowId);
            return false;
        }
        return true;
    }

    public void deleteById(int id) {
        SQLiteDatabase db = getDatabase();

        synchronized (db) {
            db.beginTransaction();
            TSLog.i(StringDecryptor.decrypt("") + id);
            // The number is concatenated into the where clause between a decrypted prefix and
            // suffix, and no selection arguments are passed.
            String where = StringDecryptor.decrypt("") + id + StringDecryptor.decrypt("");
            db.delete(StringDecryptor.decrypt(""), where, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * @return {LocationRecord}
     */
    @Override
    @Nullable
    public LocationRecord takeNext() {
        LocationRecord r = null;
        SQLiteDatabase db = getDatabase();

        Cursor cursor = null;

        synchronized (db) {
            try {
                // Selection, order and limit all come from decrypted text, and only the first row
                // returned is used.
                cursor = db.query(false,  // distinct
                        StringDecryptor.decrypt(""),  // table
                        null,                               // columns
                        StringDecryptor.decrypt(""),                 // selection
                        null,                               // selection args
                        null,                               // group by
                        null,                               // having
                        StringDecryptor.decrypt(""),                    // order by
                        StringDecryptor.decrypt("")                            // limit
                );

                // With no row the method returns null. Reading the row and flagging it happen
                // under the same lock, so no other caller on this handle can get between them.
                if (cursor.moveToFirst()) {
                    // 1. Create record from cursor.
                    r = readRecord(cursor);

                    // 2. Set the record's flag column to 1.
                    ContentValues values = new ContentValues();
                    values.put(StringDecryptor.decrypt(""), 1);
                    // The where clause is a decrypted prefix with r.id appended.
                    int rowCount = db.update(StringDecryptor.decrypt(""), values, StringDecryptor.decrypt("") + r.id, null);
                    TSLog.i(StringDecryptor.decrypt("") + rowCount + StringDecryptor.decrypt(""));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return r;
    }

    @Override
    public boolean resetRecord(LocationRecord r) {
        boolean result = false;
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(StringDecryptor.decrypt(""), 0);
            // Sets the flag back to 0 for one id. Returns true when exactly one row changed.
            int rowCount = db.update(StringDecryptor.decrypt(""), values, StringDecryptor.decrypt(""), new String[]{r.id.toString()});
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.i(StringDecryptor.decrypt("")  + r.uuid);
            result = rowCount == 1;
        }

        return result;
    }

    @Override
    public boolean resetRecords(List records) {
        SQLiteDatabase db = getDatabase();
        List ids = new ArrayList();
        for (Object r : records) {
            ids.add(((LocationRecord) r).id);
        }
        ContentValues values = new ContentValues();
        values.put(StringDecryptor.decrypt(""), 0);
        boolean result = false;
        synchronized (db) {
            db.beginTransaction();
            // One update covers all ids, joined as in takeBatch. A duplicate id in the list makes
            // rows smaller than records.size(), so the result is false.
            Integer rows = db.update(StringDecryptor.decrypt(""),
                    values,
                    StringDecryptor.decrypt("") + TextUtils.join(StringDecryptor.decrypt(""), ids) + StringDecryptor.decrypt(""),
                    null);

            result = rows == records.size();
            if (result) {
                TSLog.i(StringDecryptor.decrypt("") + rows + StringDecryptor.decrypt(""));
            } else {
                TSLog.e(StringDecryptor.decrypt("") + rows + StringDecryptor.decrypt(""));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return result;
    }

    @Override
    public boolean resetAll() {
        SQLiteDatabase db = getDatabase();
        boolean success = false;
        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(StringDecryptor.decrypt(""), 0);
            // Clears the flag on every row. Returns true when any row changed, so an empty table
            // gives false.
            int rows = db.update(StringDecryptor.decrypt(""), values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();

            success = (rows > 0);
        }

        return success;
    }

    @Override
    public void deleteByStatus(int status) {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            TSLog.i(StringDecryptor.decrypt("") + status + StringDecryptor.decrypt(""));
            // status is concatenated into the where clause between a decrypted prefix and suffix.
            db.delete(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + status + StringDecryptor.decrypt(""), null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
}
