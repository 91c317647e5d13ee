/*
 * One stored location row: its id, uuid, parsed JSON and a deleted flag, tied to the LocationStore
 * it came from.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationRecord {
    final LocationStore store;
    public Integer id;
    public String uuid;
    public JSONObject json;
    public boolean deleted = false;

    public LocationRecord(LocationStore store, int id, String uuid, String json) {
        this.store = store;
        this.id = id;
        this.uuid = uuid;
        // JSON that does not parse is logged and replaced by an empty object, so json is never
        // null after construction.
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
            this.json = new JSONObject();
        }
    }
}
