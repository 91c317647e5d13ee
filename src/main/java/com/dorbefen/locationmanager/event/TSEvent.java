/*
 * Holds small event value classes: most carry no data, and the others store constructor arguments
 * or a snapshot of provider state. LocationProviderChange queries a LocationManager once when
 * constructed and can serialise its flags to JSON. The provider names it queries, its JSON keys
 * and its log text all come from StringDecrypter.decrypt.
 */
package com.dorbefen.locationmanager.event;

import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TSEvent {
    public static class ConfigChange {
        public ConfigChange() {}
    }

    public static class GooglePlayServicesConnected {
        public GooglePlayServicesConnected() {}
    }

    public static class Heartbeat {
        public Heartbeat() {}
    }

    public static class LicenseFailure {
        public String message;
        public LicenseFailure(String message) {
            this.message = message;
        }
    }

    public static class LocationError {
        public int code;
        public String message;

        public LocationError(int code, String message) {
            this.code = code;
            this.message = message;
        }
        /**
         * Stores an empty string rather than null, so readers of message get a non-null value from
         * this form.
         */
        public LocationError(int code) {
            this.code = code;
            this.message = "";
        }
    }

    public static class LocationProviderChange {
        private boolean gpsEnabled;
        private boolean networkEnabled;

        /**
         * Provider state is read once at construction, so later changes to either provider are not
         * reflected in this object.
         */
        public LocationProviderChange(LocationManager locationManager) {
            gpsEnabled      = locationManager.isProviderEnabled(StringDecrypter.decrypt(""));
            networkEnabled  = locationManager.isProviderEnabled(StringDecrypter.decrypt(""));
        }

        public boolean getGpsEnabled() { return gpsEnabled; }
        public boolean getNetworkEnabled() { return networkEnabled; }
        /**
         * True when at least one of the two providers was enabled at construction.
         */
        public boolean isAnyEnabled() { return (gpsEnabled || networkEnabled); }

        /**
         * Adds three boolean entries: the network flag, the gps flag and their OR. If put throws,
         * the error is logged and the object is returned with whatever entries were already added.
         */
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

    public static class MotionChange {
        public Boolean isMoving;
        public Location location;
        public JSONObject json;
        /**
         * isMoving is a boxed Boolean, so it can hold null as well as true or false.
         */
        public MotionChange(Boolean isMoving, Location location, JSONObject json) {
            this.location = location;
            this.json = json;
            this.isMoving = isMoving;
        }
    }

    public static class Started {
        public Started() { }
    }

    public static class StopTimeout {}
}
