/*
 * Volley success listener for a batch upload. It ignores the response body and reports success to
 * SyncManager, which queues the records as sent, deletes them and takes the next batch.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;

import java.util.List;

import org.json.JSONObject;

class BatchSuccessListener implements Response.Listener<JSONObject> {
    final SyncManager manager;
    /**
     * Raw list holding the LocationRecord objects sent in this request.
     */
    final List locations;

    BatchSuccessListener(SyncManager manager, List locations) {
        super();
        this.manager    = manager;
        this.locations  = locations;
    }

    public void handleResponse(JSONObject json) {
        this.manager.handleBatchResult(true, this.locations);
    }

    @Override
    public void onResponse(JSONObject response) {
        handleResponse(response);
    }
}
