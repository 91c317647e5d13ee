/*
 * Saves a location JSON through the DAO without reporting to any caller. On success with auto-sync
 * enabled it calls the client's sync; on failure it only logs a warning that includes the rejected
 * JSON.
 */
package com.dorbefen.locationmanager.adapter;

import android.util.Log;

import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;

class PersistLocationTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONObject params;

    public PersistLocationTask(BackgroundGeolocation client, JSONObject params) {
        super();
        this.geolocation = client;
        this.params = params;
    }

    public void run() {
        if (BackgroundGeolocation.getLocationDAO(this.geolocation.context).insert(this.params, Settings.getMaxRecordsToPersist())) {
            // Unlike InsertLocationTask, this path checks neither the url nor the network before
            // calling sync.
            if (Settings.getAutoSync()) {
                this.geolocation.sync();
            }
        } else {
            Log.w(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("") + this.params
            );
        }
    }
}
