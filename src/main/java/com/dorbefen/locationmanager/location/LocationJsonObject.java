/*
 * An empty JSON object that also keeps a reference to a location manager.
 */
package com.dorbefen.locationmanager.location;

import org.json.JSONObject;

public class LocationJsonObject extends JSONObject {
    final TSLocationManager locationManager;
    public LocationJsonObject(TSLocationManager manager){
        super();
        this.locationManager = manager;
    }
}
