/*
 * Keeps the app's geofences in a map keyed by identifier, persists that map as a JSON array
 * through Settings, and registers it with the Play Services geofencing API. getInstance hands out
 * one shared instance, and the constructor reloads the stored array into the map. The add and
 * remove methods keep the map, storage and live registration in step by calling saveGeofences and
 * then startMonitoring. On a connected client, startMonitoring first clears the previous
 * registration through stopMonitoring, which needs the pendingIntent field set by the last start.
 * Validation problems from a JSON import collect in missingFields and are read back through
 * getErrorMessage.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager {
    private static String logTag = EncodedStrings.decode("");
    private Context context;
    private GoogleApiClient apiClient;
    PendingIntent pendingIntent;
    private Map geofences;
    private static GeofenceManager instance = null;
    private ArrayList missingFields;
    private String statusText;
    private static String missingLatitudeError = EncodedStrings.decode("");
    private static String missingLongitudeError = EncodedStrings.decode("");
    private static String missingRadiusError = EncodedStrings.decode("");
    private static String missingExpirationError = EncodedStrings.decode("");
    private static String missingTransitionError = EncodedStrings.decode("");

    /**
     * Lazy singleton: the first call's client is kept and later arguments are ignored. The
     * application context is stored in place of the context passed in.
     */
    public static GeofenceManager getInstance(Context context, GoogleApiClient client) {
        if (instance == null) {
            instance = new GeofenceManager(context.getApplicationContext(), client);
        }
        return instance;
    }

    /**
     * Loads the persisted geofences straight away, so Settings must be readable before the first
     * instance is created.
     */
    public GeofenceManager(Context context, GoogleApiClient apiClient) {
        this.geofences = new HashMap<>();
        this.missingFields = new ArrayList<>();
        this.context = context;
        this.apiClient = apiClient;
        this.loadGeofences();
    }

    /**
     * stopMonitoring runs first because it needs the client, which is cleared right after.
     * Clearing instance makes the next getInstance build a new manager.
     */
    public void destroy() {
        this.stopMonitoring();
        this.apiClient = null;
        instance = null;
    }

    /**
     * Changes only the in-memory map, and a region whose identifier is already present replaces
     * the old one. Nothing is saved or registered here.
     */
    public GeofenceRegion addGeofence(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        GeofenceRegion region = new GeofenceRegion(this, identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
        this.geofences.put(identifier, region);
        TSLog.i(EncodedStrings.decode("") + identifier);
        return region;
    }

    /**
     * The region is saved even when the client is not connected, but in that case startMonitoring
     * registers nothing.
     */
    public GeofenceRegion addAndRegister(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        GeofenceRegion region = this.addGeofence(identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
        this.saveGeofences();
        this.startMonitoring();
        return region;
    }

    /**
     * Entries are handled in order, and the first one with a missing key or no transition stops
     * the import with false. Entries before it stay in the map but are neither saved nor
     * registered.
     */
    public boolean addGeofencesFromJson(JSONArray geofenceArray) {
        this.missingFields.clear();

        try {
            for (int index = 0; index < geofenceArray.length(); ++index) {
                JSONObject geofenceJson = geofenceArray.getJSONObject(index);

                try {
                    // Transition flags and the loitering delay are optional and default to false
                    // and 0.
                    boolean notifyOnEntry = false;
                    if (geofenceJson.has(EncodedStrings.decode(""))) {
                        notifyOnEntry = geofenceJson.getBoolean(EncodedStrings.decode(""));
                    }

                    boolean notifyOnExit = false;
                    if (geofenceJson.has(EncodedStrings.decode(""))) {
                        notifyOnExit = geofenceJson.getBoolean(EncodedStrings.decode(""));
                    }

                    boolean notifyOnDwell = false;
                    if (geofenceJson.has(EncodedStrings.decode(""))) {
                        notifyOnDwell = geofenceJson.getBoolean(EncodedStrings.decode(""));
                    }

                    int loiteringDelay = 0;
                    if (geofenceJson.has(EncodedStrings.decode(""))) {
                        loiteringDelay = geofenceJson.getInt(EncodedStrings.decode(""));
                    }

                    if (!geofenceJson.has(EncodedStrings.decode(""))) {
                        this.missingFields.add(missingLatitudeError);
                    }

                    if (!geofenceJson.has(EncodedStrings.decode(""))) {
                        this.missingFields.add(missingLongitudeError);
                    }

                    if (!geofenceJson.has(EncodedStrings.decode(""))) {
                        this.missingFields.add(missingRadiusError);
                    }

                    if (!geofenceJson.has(EncodedStrings.decode(""))) {
                        this.missingFields.add(missingExpirationError);
                    }

                    // An entry with none of entry, exit or dwell counts as missing a transition.
                    if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) {
                        this.missingFields.add(missingTransitionError);
                    }

                    // This holds only the current entry's messages, because the list is cleared at
                    // the start and any earlier entry with problems would already have returned.
                    if (!this.missingFields.isEmpty()) {
                        return false;
                    }

                    this.addGeofence(geofenceJson.getString(EncodedStrings.decode("")), (float) geofenceJson.getDouble(EncodedStrings.decode("")), geofenceJson.getDouble(EncodedStrings.decode("")), geofenceJson.getDouble(EncodedStrings.decode("")), notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
                } catch (IllegalArgumentException e) {
                    TSLog.e(EncodedStrings.decode(""));
                    e.printStackTrace();
                    return false;
                }
            }

            // Saving and registering happen once, after every entry has passed.
            this.saveGeofences();
            this.startMonitoring();
            return true;
        } catch (JSONException e) {
            TSLog.e(EncodedStrings.decode(""));
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An unknown identifier returns false without touching storage.
     */
    public boolean removeGeofence(String identifier) {
        if (this.geofences.containsKey(identifier)) {
            TSLog.i(EncodedStrings.decode("") + identifier);
            this.geofences.remove(identifier);
            this.saveGeofences();
            // Registering the smaller set replaces the old registration; once the map is empty,
            // startMonitoring only unregisters.
            if (this.apiClient.isConnected()) {
                this.startMonitoring();
            }

            return true;
        } else {
            return false;
        }
    }

    public void removeAllGeofences() {
        // Unregisters before the map is replaced, and saving the empty map then overwrites the
        // stored array.
        this.stopMonitoring();
        this.geofences = new HashMap<>();
        this.saveGeofences();
        TSLog.i(EncodedStrings.decode(""));
    }

    /**
     * Writes the whole map and replaces what Settings held. The array follows HashMap iteration
     * order, not insertion order.
     */
    private void saveGeofences() {
        JSONArray geofenceArray = new JSONArray();
        Iterator iterator = this.geofences.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry entry = (Entry) iterator.next();
            geofenceArray.put(((GeofenceRegion) entry.getValue()).toJson());
        }

        Settings.setGeofences(geofenceArray);
        TSLog.i(EncodedStrings.decode(""));
    }

    /**
     * An entry that throws IllegalArgumentException is skipped on its own, but a JSONException
     * stops loading all the entries after it.
     */
    private void loadGeofences() {
        try {
            JSONArray geofenceArray = Settings.getGeofences();
            TSLog.i(EncodedStrings.decode("") + geofenceArray.length() + EncodedStrings.decode(""));

            for (int index = 0; index < geofenceArray.length(); ++index) {
                JSONObject geofenceJson = geofenceArray.getJSONObject(index);
                boolean notifyOnEntry = false;
                boolean notifyOnExit = false;
                boolean notifyOnDwell = false;
                int loiteringDelay = 0;
                if (geofenceJson.has(EncodedStrings.decode(""))) {
                    notifyOnEntry = geofenceJson.getBoolean(EncodedStrings.decode(""));
                }

                if (geofenceJson.has(EncodedStrings.decode(""))) {
                    notifyOnExit = geofenceJson.getBoolean(EncodedStrings.decode(""));
                }

                if (geofenceJson.has(EncodedStrings.decode(""))) {
                    notifyOnDwell = geofenceJson.getBoolean(EncodedStrings.decode(""));
                }

                if (geofenceJson.has(EncodedStrings.decode(""))) {
                    loiteringDelay = geofenceJson.getInt(EncodedStrings.decode(""));
                }

                // a stored geofence without any transition falls back to the first one
                if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) {
                    notifyOnEntry = true;
                }

                try {
                    GeofenceRegion region = this.addGeofence(geofenceJson.getString(EncodedStrings.decode("")), (float) geofenceJson.getDouble(EncodedStrings.decode("")), geofenceJson.getDouble(EncodedStrings.decode("")), geofenceJson.getDouble(EncodedStrings.decode("")), notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
                    this.geofences.put(region.requestId, region);
                } catch (IllegalArgumentException e) {
                    Log.w(logTag, EncodedStrings.decode(""));
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            Log.w(logTag, EncodedStrings.decode(""));
            e.printStackTrace();
        }

    }

    /**
     * Adds a separator after each collected message, the last one included; the result is empty
     * when the last import reported no problem.
     */
    public String getErrorMessage() {
        String message = "";

        for (Object field : this.missingFields) {
            message = message + field + EncodedStrings.decode("");
        }

        return message;
    }

    /**
     * Does nothing if nothing is registered or the client is null or disconnected. Clearing
     * pendingIntent afterwards makes a second call do nothing.
     */
    public void stopMonitoring() {
        if (this.pendingIntent != null && this.apiClient != null && this.apiClient.isConnected()) {
            TSLog.i(EncodedStrings.decode(""));
            LocationServices.GeofencingApi.removeGeofences(this.apiClient, this.pendingIntent);
            this.pendingIntent = null;
        }

    }

    /**
     * Does nothing while the client is null or disconnected, so it has to be called again once the
     * client connects.
     */
    public void startMonitoring() {
        if (this.apiClient != null && this.apiClient.isConnected()) {
            this.stopMonitoring();
            if (this.geofences.isEmpty()) {
                return;
            }

            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // With INITIAL_TRIGGER_ENTER, Play Services reports an entry at once for a device that
            // is already inside a region when it is added.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            Iterator iterator = this.geofences.values().iterator();

            while (iterator.hasNext()) {
                GeofenceRegion region = (GeofenceRegion) iterator.next();
                builder.addGeofence(region.toGeofence());
            }

            GeofencingRequest request = builder.build();
            Intent intent = new Intent(this.context, GeofenceService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on each call,
            // so transitions for every geofence reach GeofenceService through one intent.
            this.pendingIntent = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            LocationServices.GeofencingApi.addGeofences(this.apiClient, request, this.pendingIntent);
            // The logged count is the number of entries in the map, the same as geofences.size().
            TSLog.i(EncodedStrings.decode("") + this.geofences.entrySet().toArray().length + EncodedStrings.decode(""));
        }

    }
}
