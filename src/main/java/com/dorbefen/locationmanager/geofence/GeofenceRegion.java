/*
 * Describes one circular geofence and converts it into a Play Services Geofence and a JSONObject.
 * The constructor stores the centre, radius, loitering delay and three notify flags, and folds the
 * flags into the transitionTypes bitmask that toGeofence later passes to the builder. Each region
 * keeps a reference to its GeofenceManager and hands out that manager's pending intent, so all
 * regions of one manager share it.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.BackgroundGeolocationService;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceRegion {
    public String requestId;
    public double latitude;
    public double longitude;
    public float radius;
    public int transitionTypes;
    public int loiteringDelay;
    public boolean notifyOnEnter;
    public boolean notifyOnExit;
    public boolean notifyOnDwell;
    public int expiration;

    private Geofence geofence;

    final GeofenceManager manager; // <-- back-reference

    public GeofenceRegion(GeofenceManager manager, String identifier, float radius, double latitude, double longitude, boolean notifyOnEnter, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        this.manager = manager;
        this.requestId = identifier;
        this.radius = radius;
        this.latitude = latitude;
        this.longitude  = longitude;
        this.notifyOnEnter = notifyOnEnter;
        this.notifyOnExit  = notifyOnExit;
        this.notifyOnDwell = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;

        // Starts from no transitions and ORs in one bit per enabled flag. For example, enter and
        // exit but not dwell gives ENTER (1) | EXIT (2) = 3, and all three flags off leave 0.
        this.transitionTypes = 0;

        if (this.notifyOnEnter) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (this.notifyOnExit) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        if (this.notifyOnDwell) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL;
        }
    }

    public Geofence toGeofence() {
        // The built Geofence is cached, so field changes made after the first call do not reach
        // later results.
        if (this.geofence != null) {
            return geofence;
        }
        this.geofence = new Geofence.Builder()
            .setRequestId(requestId)
            .setCircularRegion(latitude, longitude, radius)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(transitionTypes)
            .setLoiteringDelay(loiteringDelay)
            .build();
        return geofence;
    }

    /**
     * The locationService argument is not read, and the result comes from the owning manager.
     */
    public PendingIntent getPendingIntent(BackgroundGeolocationService locationService) {
        return manager.pendingIntent;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(EncodedStrings.decode(""), requestId);
            json.put(EncodedStrings.decode(""), radius);
            json.put(EncodedStrings.decode(""), latitude);
            json.put(EncodedStrings.decode(""), longitude);
            json.put(EncodedStrings.decode(""), notifyOnEnter);
            json.put(EncodedStrings.decode(""), notifyOnExit);
            json.put(EncodedStrings.decode(""), notifyOnDwell);
            json.put(EncodedStrings.decode(""), loiteringDelay);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
