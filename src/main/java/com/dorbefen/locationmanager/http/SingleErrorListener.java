/*
 * Volley error listener for a one-record upload. It reports the error to SyncManager and then
 * calls handleSingleResult with false, which resets the record in the DAO and ends the
 * single-record chain.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorbefen.locationmanager.data.LocationRecord;

class SingleErrorListener implements Response.ErrorListener {
    final SyncManager manager;
    final LocationRecord location;

    SingleErrorListener(SyncManager manager, LocationRecord location) {
        super();
        this.manager    = manager;
        this.location   = location;
    }

    public void onErrorResponse(VolleyError error) {
        // handleError runs first, so busy is cleared and the callback gets the error before the
        // record is reset.
        this.manager.handleError(error);
        this.manager.handleSingleResult(false, this.location);
    }
}
