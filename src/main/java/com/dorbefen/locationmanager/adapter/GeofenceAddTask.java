/*
 * Runnable that reads a geofence definition from a JSON object, registers it with the
 * geolocation's geofence manager and reports either the identifier or an error message to the
 * callback. Identifier, radius, latitude and longitude must be present, or getString/getDouble
 * throw and the outer catch reports the error. The three notify flags and the loitering delay are
 * optional, defaulting to false and 0. Each run calls exactly one of success or error.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.event.StringCipher;

import org.json.JSONException;
import org.json.JSONObject;

class GeofenceAddTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONObject config;
    private TSCallback callback;

    public GeofenceAddTask(BackgroundGeolocation geolocation, JSONObject config, TSCallback callback) {
        this.geolocation = geolocation;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            String identifier          = config.getString(StringCipher.decrypt(""));
            float radius               = (float) config.getDouble(StringCipher.decrypt(""));
            double latitude            = config.getDouble(StringCipher.decrypt(""));
            double longitude           = config.getDouble(StringCipher.decrypt(""));
            boolean notifyOnEntry = false;
            boolean notifyOnExit = false;
            boolean notifyOnDwell = false;
            int loiteringDelay = 0;

            // A loitering delay read here can be overwritten by the later read inside the dwell
            // block, which runs after it.
            if (config.has(StringCipher.decrypt(""))) {
                loiteringDelay = config.getInt(StringCipher.decrypt(""));
            }
            if (config.has(StringCipher.decrypt(""))) {
                notifyOnEntry = config.getBoolean(StringCipher.decrypt(""));
            }
            if (config.has(StringCipher.decrypt(""))) {
                notifyOnExit = config.getBoolean(StringCipher.decrypt(""));
            }
            // The nested delay lookup runs only when the dwell flag key is present, so without
            // that key the delay comes only from the earlier check.
            if (config.has(StringCipher.decrypt(""))) {
                notifyOnDwell = config.getBoolean(StringCipher.decrypt(""));
                if (config.has(StringCipher.decrypt(""))) {
                    loiteringDelay = config.getInt(StringCipher.decrypt(""));
                }
            }

            // The inner catch separates rejection by the geofence manager from malformed JSON;
            // both paths pass the exception message to callback.error, but only this one also logs
            // through TSLog.
            try {
                geolocation.geofenceManager.addGeofence(identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
                callback.success(identifier);
            } catch(IllegalArgumentException e) {
                TSLog.e(StringCipher.decrypt(""));
                e.printStackTrace();
                callback.error(e.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error(e.getMessage());
        }
    }
}
