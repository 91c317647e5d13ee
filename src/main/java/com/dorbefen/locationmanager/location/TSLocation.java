/*
 * Wraps a location's JSON so the adapter can queue it for storage. The second constructor builds
 * that JSON with TSLocationManager.toJson.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

import org.json.JSONObject;

/**
 * A location as the adapter hands it on to be stored.
 */
public class TSLocation {
    public final JSONObject json;

    public TSLocation(JSONObject json) {
        this.json = json;
    }

    public TSLocation(TSLocationManager manager, Location location) {
        this(manager.toJson(location));
    }
}
