/*
 * Volley's error callback for one batch upload. It reports the error to SyncManager and then
 * reports the same batch of locations as failed.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

class BatchErrorListener implements Response.ErrorListener {
    final SyncManager manager;
    final List locations;

    BatchErrorListener(SyncManager manager, List locations) {
        super();
        this.manager    = manager;
        this.locations  = locations;
    }

    public void onErrorResponse(VolleyError error) {
        // The error is handled first, then the batch result is given as false for the exact list
        // this listener was built with.
        this.manager.handleError(error);
        this.manager.handleBatchResult(false, this.locations);
    }
}
