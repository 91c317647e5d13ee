/*
 * Runnable that deletes every stored location through the location DAO for the geolocation's
 * context, then reports true to the callback once deleteAll returns.
 */
package com.dorbefen.locationmanager.adapter;

class ClearLocationsTask implements Runnable {
    final BackgroundGeolocation geolocation;
    TSCallback callback;

    public ClearLocationsTask(BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation = geolocation;
        this.callback = callback;
    }

    @Override
    public void run() {
        BackgroundGeolocation.getLocationDAO(geolocation.context).deleteAll();
        callback.success(true);
    }
}
