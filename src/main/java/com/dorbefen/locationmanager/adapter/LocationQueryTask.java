/*
 * Reads every stored location record and passes their JSON to the callback as one JSONArray, in
 * the order the DAO returns them.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.data.LocationRecord;

import java.util.List;

import org.json.JSONArray;

class LocationQueryTask implements Runnable {
    final BackgroundGeolocation geolocation;

    private TSCallback callback;

    public LocationQueryTask(BackgroundGeolocation client, TSCallback callback) {
        super();
        this.geolocation = client;
        this.callback = callback;
    }
    public void run() {
        List<LocationRecord> locations = BackgroundGeolocation.getLocationDAO(this.geolocation.context).getAll();
        JSONArray result = new JSONArray();
        for (LocationRecord record : locations) {
            result.put(record.json);
        }
        // When the DAO returns no records, the callback gets an empty array rather than an error.
        this.callback.success(result);
    }
}
