/*
 * Runs on the adapter's worker thread to add a JSON array of geofences through the
 * GeofenceManager, then answers the callback.
 */
package com.dorbefen.locationmanager.adapter;

import org.json.JSONArray;

class AddGeofencesTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONArray geofences;
    private TSCallback callback;

    public AddGeofencesTask(BackgroundGeolocation geolocation, JSONArray geofences, TSCallback callback) {
        this.geolocation = geolocation;
        this.geofences = geofences;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The callback is called without a null check, so it must not be null. On failure the
        // answer is the manager's error message, read straight after the call.
        boolean success = geolocation.geofenceManager.addGeofencesFromJson(geofences);
        if (success) {
            callback.success(true);
        } else {
            callback.error(geolocation.geofenceManager.getErrorMessage());
        }
    }
}
