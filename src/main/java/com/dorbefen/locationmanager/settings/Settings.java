/*
 * Keeps the plugin's configuration and state in one static map, saved as a single JSON string in
 * SharedPreferences together with a valid flag. Saves take effect only after load, and until then
 * save does nothing. configure replaces everything except the STATE keys, while update merges on
 * top; both record in changes which keys took a new value, so callers can ask changed(key).
 * Getters read the map with a type check and a default, so a missing or wrongly typed value never
 * throws.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.dorbefen.locationmanager.TSLog;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin's configuration and state, kept in {@link #values} and saved to SharedPreferences on every change.
 */
public class Settings {
    /**
     * One preferences file holds two entries: the JSON of values and the valid flag.
     */
    private static final String PREFERENCES = "com.dorbefen.locationmanager.settings";
    private static final String KEY_VALUES = "values";
    private static final String KEY_VALID = "valid";

    // State that outlives a new configuration.
    private static final List<String> STATE = Arrays.asList("enabled", "isMoving", "schedulerEnabled", "geofences");
    /**
     * Consulted only by hasWarning; unknown keys are still stored and saved.
     */
    private static final Set<String> KNOWN = new HashSet<>(Arrays.asList(
            "enabled", "isMoving", "schedulerEnabled", "geofences", "autoSync", "batchSync", "debug",
            "disableStopDetection", "foregroundService", "headers", "heartbeatInterval", "method", "locationTimeout",
            "maxBatchSize", "maxRecordsToPersist", "minimumActivityRecognitionConfidence", "notificationColor",
            "notificationIcon", "notificationText", "notificationTitle", "params", "schedule", "startOnBoot",
            "stationaryRadius", "stopAfterElapsedMinutes", "stopOnTerminate", "stopTimeout", "triggerActivities",
            "url", "trackingMode"));

    /**
     * Holds values exactly as org.json gave them, such as Integer, String, JSONObject or
     * JSONArray.
     */
    public static Map<String, Object> values = new HashMap<>();
    /**
     * Keys whose value differed in the last configure or update; set leaves it alone.
     */
    private static Set<String> changes = new HashSet<>();
    private static SharedPreferences preferences;
    /**
     * False until the first configure, and read back from storage by load.
     */
    private static boolean valid = false;

    public static synchronized void load(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        valid = preferences.getBoolean(KEY_VALID, false);
        values.clear();
        try {
            // The stored JSON is merged into the emptied map. If it does not parse, the error is
            // logged and the map stays empty.
            merge(new JSONObject(preferences.getString(KEY_VALUES, "{}")));
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
        }
        // Loading is not a change, so whatever merge recorded is dropped.
        changes.clear();
    }

    public static boolean isLoaded() {
        return preferences != null;
    }

    public static boolean isValid() {
        return valid;
    }

    /**
     * A setting was given that this version does not know, and so ignores.
     */
    public static boolean hasWarning() {
        return !KNOWN.containsAll(values.keySet());
    }

    /**
     * The licence check. No licence exists for this build: every package is refused.
     */
    public static boolean activityIsLoaded(String packageName) {
        return false;
    }

    /**
     * Example: stored {enabled:true, url:a} with config {url:b} leaves {enabled:true, url:b}.
     * enabled survives as a STATE key. Because the other keys are cleared before merging, url
     * counts as changed, and it would count even if given its old value a.
     */
    public static synchronized void configure(JSONObject config) {
        Map<String, Object> state = new HashMap<>();
        for (String key : STATE) {
            if (values.containsKey(key)) {
                state.put(key, values.get(key));
            }
        }
        values.clear();
        values.putAll(state);
        changes.clear();
        merge(config);
        // Marks the settings as configured; update never sets this.
        valid = true;
        save();
    }

    public static synchronized void update(JSONObject config) {
        // Cleared first, so changes reflects only this one call.
        changes.clear();
        merge(config);
        save();
    }

    /**
     * Meaningful only right after configure or update; load clears it.
     */
    public static boolean changed(String key) {
        return changes.contains(key);
    }

    /**
     * Starts from a copy of every value, then always sets enabled and isMoving as booleans,
     * defaulting to false.
     */
    public static synchronized JSONObject getState() {
        JSONObject state = new JSONObject(values);
        try {
            state.put("enabled", getEnabled());
            state.put("isMoving", getIsMoving());
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
        }
        return state;
    }

    public static synchronized void print() {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            TSLog.boxRow(entry.getKey() + ": " + entry.getValue());
        }
    }

    /**
     * Compares values as text, so Integer 3 and Long 3 count as equal and 3 against 10 counts as a
     * change. A JSON null for an absent key reads as "null" on both sides and is not recorded,
     * though JSONObject.NULL is still stored.
     */
    private static void merge(JSONObject config) {
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = config.opt(key);
            if (!String.valueOf(value).equals(String.valueOf(values.get(key)))) {
                changes.add(key);
            }
            values.put(key, value);
        }
    }

    /**
     * Saves at once but does not touch changes.
     */
    private static synchronized void set(String key, Object value) {
        values.put(key, value);
        save();
    }

    private static void save() {
        // Does nothing before load. commit writes both entries together and synchronously.
        if (preferences != null) {
            preferences.edit()
                    .putString(KEY_VALUES, new JSONObject(values).toString())
                    .putBoolean(KEY_VALID, valid)
                    .commit();
        }
    }

    private static boolean bool(String key, boolean fallback) {
        // Only a real Boolean counts: the string "true" or the number 1 gives the fallback.
        Object value = values.get(key);
        return (value instanceof Boolean) ? (Boolean) value : fallback;
    }

    private static int integer(String key, int fallback) {
        // Any Number is accepted and cut to an int, so 2.9 gives 2.
        Object value = values.get(key);
        return (value instanceof Number) ? ((Number) value).intValue() : fallback;
    }

    private static String string(String key, String fallback) {
        Object value = values.get(key);
        return (value instanceof String) ? (String) value : fallback;
    }

    // A copy, so that the caller may add to it.
    private static JSONObject object(String key) {
        try {
            // The stored value's JSON text is parsed again, so changes to the result never reach
            // values. A value that is not JSON object text gives an empty object.
            return new JSONObject(String.valueOf(values.containsKey(key) ? values.get(key) : "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static JSONArray array(String key, String fallback) {
        try {
            // Copies by parsing again, as object does. The fallback text is used when the key is
            // missing, and any parse failure gives an empty array.
            return new JSONArray(String.valueOf(values.containsKey(key) ? values.get(key) : fallback));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static Boolean getEnabled() { return bool("enabled", false); }
    public static void setEnabled(boolean enabled) { set("enabled", enabled); }
    public static Boolean getIsMoving() { return bool("isMoving", false); }
    public static void setIsMoving(boolean isMoving) { set("isMoving", isMoving); }
    public static boolean getSchedulerEnabled() { return bool("schedulerEnabled", false); }
    public static void setSchedulerEnabled(boolean enabled) { set("schedulerEnabled", enabled); }
    public static JSONArray getGeofences() { return array("geofences", "[]"); }
    public static void setGeofences(JSONArray geofences) { set("geofences", geofences); }

    public static boolean getAutoSync() { return bool("autoSync", true); }
    public static boolean getBatchSync() { return bool("batchSync", false); }
    public static boolean getDebug() { return bool("debug", false); }
    public static boolean getDisableStopDetection() { return bool("disableStopDetection", false); }
    public static boolean getForegroundService() { return bool("foregroundService", false); }
    public static boolean getStartOnBoot() { return bool("startOnBoot", false); }
    public static boolean getStopOnTerminate() { return bool("stopOnTerminate", true); }
    /**
     * Only a string other than "location" makes this false; a missing or non-string value counts
     * as location mode.
     */
    public static boolean isLocationTrackingMode() { return string("trackingMode", "location").equals("location"); }

    public static int getHeartbeatInterval() { return integer("heartbeatInterval", 60); }
    public static int getLocationTimeout() { return integer("locationTimeout", 60); }
    public static int getMaxBatchSize() { return integer("maxBatchSize", -1); }
    public static int getMaxRecordsToPersist() { return integer("maxRecordsToPersist", -1); }
    public static int getMinimumActivityRecognitionConfidence() { return integer("minimumActivityRecognitionConfidence", 75); }
    public static int getStationaryRadius() { return integer("stationaryRadius", 25); }
    public static int getStopAfterElapsedMinutes() { return integer("stopAfterElapsedMinutes", 0); }
    /**
     * Read as an int through integer, then widened to long.
     */
    public static long getStopTimeout() { return integer("stopTimeout", 5); }

    public static String getNotificationColor() { return string("notificationColor", null); }
    public static String getNotificationIcon() { return string("notificationIcon", null); }
    public static String getNotificationText() { return string("notificationText", "Tracking location"); }
    public static String getNotificationTitle() { return string("notificationTitle", null); }
    public static String getUrl() { return string("url", null); }

    public static JSONObject getHeaders() { return object("headers"); }
    public static JSONObject getParams() { return object("params"); }
    public static JSONArray getSchedule() { return array("schedule", "[]"); }

    public static int getHttpMethod() {
        try {
            // Looks up the upper-cased method name as a field of Volley's Request.Method, so "put"
            // gives PUT; a name with no such field falls back to POST.
            return Request.Method.class.getField(string("method", "POST").toUpperCase(Locale.US)).getInt(null);
        } catch (ReflectiveOperationException e) {
            return Request.Method.POST;
        }
    }

    public static List<Integer> getTriggerActivities() {
        // List.toString writes the default list as text, which is parsed back as a JSON array of
        // the five activity constants.
        JSONArray types = array("triggerActivities", Arrays.asList(DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE,
                DetectedActivity.ON_FOOT, DetectedActivity.RUNNING, DetectedActivity.WALKING).toString());
        List<Integer> activities = new ArrayList<>();
        for (int i = 0; i < types.length(); i++) {
            // optInt turns an entry that is not a number into 0.
            activities.add(types.optInt(i));
        }
        return activities;
    }
}
