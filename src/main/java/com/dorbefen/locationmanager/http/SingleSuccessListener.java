/*
 * Volley success listener for a one-record upload. It ignores the response body and calls
 * handleSingleResult with true, which adds the record to the pending list, deletes it from the
 * store and starts the next single upload.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.dorbefen.locationmanager.data.LocationRecord;

import org.json.JSONObject;

class SingleSuccessListener implements Response.Listener<JSONObject> {
    final SyncManager manager;
    final LocationRecord location;

    SingleSuccessListener(SyncManager manager, LocationRecord location) {
        super();
        this.manager = manager;
        this.location   = location;
    }

    public void handleResponse(JSONObject json) {
        this.manager.handleSingleResult(true, this.location);
    }

    @Override
    public void onResponse(JSONObject response) {
        handleResponse(response);
    }
}
