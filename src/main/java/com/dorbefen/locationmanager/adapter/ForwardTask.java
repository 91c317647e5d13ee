/*
 * Runnable that hands a JSON payload and the callback to the geolocation's forwarder; this task
 * never invokes the callback itself, so any reply comes from the forwarder.
 */
package com.dorbefen.locationmanager.adapter;

import org.json.JSONObject;

class ForwardTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONObject json;
    private TSCallback callback;

    public ForwardTask(BackgroundGeolocation geolocation, JSONObject json, TSCallback callback) {
        this.geolocation = geolocation;
        this.callback = callback;
        this.json = json;
    }

    @Override
    public void run() {
        geolocation.forwarder.forward(json, callback);
    }
}
