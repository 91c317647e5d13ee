/*
 * Stores one location JSON through the location DAO, capped by Settings.getMaxRecordsToPersist,
 * and gives the callback either the supplied success message or an error. After a successful
 * insert it may start an upload through the client's SyncManager.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;

class InsertLocationTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONObject params;
    private TSCallback callback;
    private String successMessage;

    public InsertLocationTask(BackgroundGeolocation client, JSONObject params, String successMessage, TSCallback callback) {
        super();
        this.geolocation = client;
        this.params         = params;
        this.successMessage = successMessage;
        this.callback       = callback;
    }

    public void run() {
        if (BackgroundGeolocation.getLocationDAO(this.geolocation.context).insert(this.params, Settings.getMaxRecordsToPersist())) {
            // The callback is answered before any upload starts, so it does not wait for the
            // network.
            this.callback.success(this.successMessage);
            // An upload starts only when a url is set, auto-sync is on and a network is connected;
            // otherwise the record stays stored.
            if (Settings.getUrl() != null && Settings.getAutoSync()) {
                if (this.geolocation.syncManager.isNetworkAvailable()) {
                    this.geolocation.syncManager.sync();
                }
            }
        } else {
            this.callback.error(StringDecryptor.decrypt(""));
        }
    }
}
