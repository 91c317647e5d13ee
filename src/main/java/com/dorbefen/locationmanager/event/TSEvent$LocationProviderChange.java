package com.dorbefen.locationmanager.event;

import android.location.LocationManager;

import com.dorbefen.locationmanager.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TSEvent$LocationProviderChange {
        private boolean gpsEnabled;
        private boolean networkEnabled;

        public TSEvent$LocationProviderChange(LocationManager locationManager) {
            gpsEnabled      = locationManager.isProviderEnabled(StringDecrypter.decrypt(""));
            networkEnabled  = locationManager.isProviderEnabled(StringDecrypter.decrypt(""));
        }

        public boolean getGpsEnabled() { return gpsEnabled; }
        public boolean getNetworkEnabled() { return networkEnabled; }
        public boolean isAnyEnabled() { return (gpsEnabled || networkEnabled); }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put(StringDecrypter.decrypt(""), networkEnabled);
                json.put(StringDecrypter.decrypt(""), gpsEnabled);
                json.put(StringDecrypter.decrypt(""), isAnyEnabled());
            } catch (JSONException e) {
                TSLog.e(StringDecrypter.decrypt(""));
            }
            return json;
        }
    }
