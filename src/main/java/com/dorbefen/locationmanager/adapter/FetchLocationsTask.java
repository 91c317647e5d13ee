/*
 * Runnable that reads all stored locations through the location DAO for the geolocation's context
 * and passes the result straight to the callback's success.
 */
package com.dorbefen.locationmanager.adapter;

class FetchLocationsTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private TSCallback callback;

    public FetchLocationsTask(BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation = geolocation;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.success(BackgroundGeolocation.getLocationDAO(geolocation.context).getAll());
    }
}
