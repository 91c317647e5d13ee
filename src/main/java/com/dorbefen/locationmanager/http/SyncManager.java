/*
 * Uploads stored locations to the configured url, one record per request or in batches, through a
 * Volley queue whose connections do not follow redirects. sync sets a busy flag and takes records
 * from the DAO. Each success listener moves the sent records into pendingLocations, deletes them
 * and takes more, until the store is empty and flushPending gives every sent record to the waiting
 * callback and clears busy. A failure resets the records in the store and stops the chain.
 * Instances are normally obtained through the lazily created getInstance singleton.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.event.StringCipher;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.sqlite.SqliteLocationDao;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {
    private static final String TAG = StringCipher.decrypt("");
    /**
     * Set by the first getInstance call and returned by every later one.
     */
    private static SyncManager instance = null;

    private Context context;
    private RequestQueue requestQueue;

    /**
     * Records uploaded during the current run, gathered across requests and returned as JSON by
     * flushPending.
     */
    private List pendingLocations = new ArrayList();

    /**
     * Set when a run starts and cleared by flushPending or handleError; while it is set, sync
     * returns at once.
     */
    private Boolean busy = false;

    /**
     * Callback of the current syncWithCallback; it is answered once and then cleared.
     */
    private TSCallback callback;

    public static SyncManager getInstance (Context context) {
        if (SyncManager.instance == null) {
            // Uses the application context, which lives as long as the process.
            SyncManager.instance = new SyncManager(context.getApplicationContext());
        }
        return SyncManager.instance;
    }

    public SyncManager (Context context) {
        super();
        this.context = context;
        // With NoRedirectHurlStack, 3xx responses reach Volley as they are instead of being
        // followed.
        requestQueue = Volley.newRequestQueue(this.context, new NoRedirectHurlStack(this));
    }

    public void syncWithCallback(TSCallback callback) {
        // Replaces any earlier callback. If a run is already busy, sync returns at once and this
        // callback is answered when that run ends through flushPending or handleError.
        this.callback = callback;
        this.sync();
    }

    public void sync() {
        if(this.busy) {
            TSLog.log(StringCipher.decrypt(""));
            return;
        }
        this.busy = true;

        // The mode is chosen once per run, because the success handlers call syncBatch or
        // syncSingle directly until the store runs dry.
        if (Settings.getBatchSync()) {
            syncBatch();
        } else {
            syncSingle();
        }
    }

    private void syncSingle() {
        // A null from takeNext means nothing is left to send, and the run ends through
        // flushPending.
        LocationRecord record = BackgroundGeolocation.getLocationDAO(this.context).takeNext();
        if (record != null) {
            requestQueue.add(buildSingleRequest(record));
        } else {
            flushPending();
        }
    }

    private void syncBatch() {
        List<LocationRecord> records = BackgroundGeolocation.getLocationDAO(this.context).takeBatch(
            Settings.getMaxBatchSize()
        );
        // An empty batch ends the run; when the first take is already empty, the callback gets an
        // empty array.
        if (records.size() > 0) {
            requestQueue.add(buildBatchRequest(records));
        } else {
            flushPending();
        }
    }

    /**
     * Builds one request whose body is Settings.getParams with the location array added under a
     * key. On a JSONException the stack trace is printed and null is returned.
     */
    private SyncJsonRequest buildBatchRequest(List<LocationRecord> records) {
        TSLog.boxRow(StringCipher.decrypt(""));
        JSONArray jsonLocations = new JSONArray();
        for (LocationRecord record : records) {
            jsonLocations.put(record.json);
        }
        SyncJsonRequest request = null;
        try {
            JSONObject params = Settings.getParams();
            params.put(StringCipher.decrypt(""), jsonLocations);
            request = new SyncJsonRequest(
                    Settings.getHttpMethod(),
                    Settings.getUrl(),
                    params,
                    Settings.getHeaders(),
                    new BatchSuccessListener(this, records),
                    new BatchErrorListener(this, records)
            );
            // Replaces the url tag set by the SyncJsonRequest constructor with this manager.
            request.setTag(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Same as buildBatchRequest but carries a single record's JSON and logs its uuid.
     */
    private SyncJsonRequest buildSingleRequest(LocationRecord record) {
        TSLog.i(StringCipher.decrypt("") + record.uuid);

        SyncJsonRequest request = null;
        try {
            JSONObject params = Settings.getParams();
            params.put(StringCipher.decrypt(""), record.json);
            request = new SyncJsonRequest(
                    Settings.getHttpMethod(),
                    Settings.getUrl(),
                    params,
                    Settings.getHeaders(),
                    new SingleSuccessListener(this, record),
                    new SingleErrorListener(this, record)
            );
            request.setTag(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Builds the callback's array from every record sent during the run, then clears busy and the
     * pending list. With no callback waiting, the records are only dropped from the list.
     */
    private void flushPending() {
        JSONArray locations = new JSONArray();
        for (LocationRecord record : (List<LocationRecord>)pendingLocations) {
            locations.put(record.json);
        }
        // busy is cleared before the callback runs, so a sync started from inside the callback is
        // not rejected.
        this.busy = false;
        pendingLocations.clear();
        if (this.callback != null) {
            this.callback.success(locations);
            this.callback = null;
        }
    }

    /**
     * Send one JSON object to the configured url; the callback gets the server's reply or the error.
     */
    public void forward(JSONObject json, TSCallback callback) {
        // Unlike sync, this ignores busy, leaves stored records and pendingLocations alone, and
        // sends json as the whole body without Settings.getParams.
        requestQueue.add(new SyncJsonRequest(
                Settings.getHttpMethod(),
                Settings.getUrl(),
                json,
                Settings.getHeaders(),
                callback::success,
                callback::error
        ));
    }

    /**
     * return current-sync state --- are we currently sync'ing?
     */
    public boolean isBusy() {
        return busy;
    }

    /**
     * Does device have a network connection?
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(StringCipher.decrypt(""));
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network, meaning none is active, counts as unavailable.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * On success the records join the pending list, are deleted from the store, and the next batch
     * is taken, which chains requests until a batch comes back empty. On failure the records are
     * reset in the store and no further batch is taken.
     */
    void handleBatchResult(Boolean success, List records) {
        SqliteLocationDao dao = BackgroundGeolocation.getLocationDAO(this.context);
        if (success) {
            for (LocationRecord record : (List<LocationRecord>)records) {
                this.pendingLocations.add(record);
            }
            dao.deleteRecords(records);
            syncBatch();
        } else {
            dao.resetRecords(records);
        }
    }

    /**
     * On success the record joins the pending list, is deleted, and the next record is taken. On
     * failure it is reset in the store and the chain stops; busy was already cleared by
     * handleError.
     */
    void handleSingleResult(Boolean success, LocationRecord record) {
        SqliteLocationDao dao = BackgroundGeolocation.getLocationDAO(this.context);
        if (success) {
            this.pendingLocations.add(record);
            dao.deleteRecord(record);
            syncSingle();
        } else {
            dao.resetRecord(record);
        }
    }

    /**
     * Clears busy so a later sync can start. It builds a ResponseData from the network response,
     * with status 0 and an empty body when there was none, posts it on the EventBus, and passes a
     * message to the callback once.
     */
    void handleError(VolleyError error) {
        this.busy = false;
        String errorMessage = error.getMessage();
        int statusCode = 0;
        byte[] data = null;
        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
            data = error.networkResponse.data;
        }
        ResponseData body = new ResponseData(statusCode, data);
        // When Volley gives no message, the response body is used instead, cut to 500 characters;
        // an 800-character body becomes its first 500.
        if (errorMessage == null) {
            errorMessage = body.body;
            if (errorMessage.length() > 500) {
                errorMessage = errorMessage.substring(0, 500);
            }
        }

        EventBus.getDefault().post(body);

        // Cleared after one answer, so a later run's result does not reach this callback.
        if (this.callback != null) {
            this.callback.error(errorMessage);
            this.callback = null;
        }

        Log.i(StringCipher.decrypt(""), StringCipher.decrypt(""));
        Log.i(StringCipher.decrypt(""), StringCipher.decrypt("") + statusCode);
        Log.i(StringCipher.decrypt(""), StringCipher.decrypt("") + errorMessage);
        Log.i(StringCipher.decrypt(""), StringCipher.decrypt("") + error.toString());
        Log.i(StringCipher.decrypt(""), StringCipher.decrypt(""));
    }
}
