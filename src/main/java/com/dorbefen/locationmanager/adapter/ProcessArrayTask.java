package com.dorbefen.locationmanager.adapter;

import org.json.JSONArray;

class ProcessArrayTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONArray array;
    private TSCallback callback;

    public ProcessArrayTask(BackgroundGeolocation geolocation, JSONArray array, TSCallback callback) {
        this.geolocation = geolocation;
        this.array = array;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean success = geolocation.geofenceManager.addGeofencesFromJson(array);
        if (success) {
            callback.success(true);
        } else {
            callback.error(geolocation.geofenceManager.getErrorMessage());
        }
    }
}
