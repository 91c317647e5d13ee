/*
 * Collects a short burst of high-accuracy fused location fixes for one request and picks the most
 * accurate of them. start asks the fused location API to send up to maxLocations updates to
 * LocationService through a PendingIntent tagged with this request's id, and schedules a timeout
 * on the main looper. addLocation records each fix, tags its extras, and can drop the wanted count
 * to zero once a fix is accurate enough; hasEnoughLocations and getBestLocation then decide
 * completion and the answer. finish acts only once, cancels the timeout and the updates, and on
 * timeout posts either the best fix or the request itself to the default EventBus.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.event.StringCipher;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class TimedLocationRequest {
    private Context context;
    private Handler handler;
    /**
     * Fixes in arrival order; getBestLocation scans all of them.
     */
    private ArrayList<Location> locations = new ArrayList<>();

    private GoogleApiClient apiClient;
    private PendingIntent pendingIntent;

    public JSONObject options;
    /**
     * Used both as the PendingIntent request code and inside the intent action, so each request
     * gets its own PendingIntent.
     */
    public int requestId = 0;
    public int requestType = 0;
    public int maxLocations = DEFAULT_MAX_UPDATES;
    public TSCallback callback;
    /**
     * Set by TimeoutRunnable just before finish; finish reads it and resets it when fixes were
     * collected.
     */
    public Boolean timedOut = false;

    private int timeoutSeconds;
    /**
     * Null unless the options supply it; addLocation then compares against
     * Settings.getStationaryRadius instead.
     */
    private Integer accuracyThreshold;
    private Runnable timeoutRunnable;
    private static final Integer DEFAULT_MAX_UPDATES = 3;
    public static final Float DEFAULT_ACCURACY = 10.0f;

    public static final int TYPE_CURRENT = 1;
    public static final int TYPE_CONFIG = 2;
    public static final int TYPE_BURST = 3;

    /**
     * Pre-incremented in assignRequestId, so the first request gets id 1001.
     */
    private static int requestIdCounter = 1000;

    /**
     * Keeps finish from running twice, e.g. once on timeout and once on normal completion.
     */
    private boolean finished = false;

    /**
     * start runs here, so the returned request already has updates requested and its timeout
     * posted.
     */
    public static TimedLocationRequest create(Context context, GoogleApiClient googleApiClient, @Nullable TSCallback callback) {
        TimedLocationRequest locationRequest = new TimedLocationRequest(context, googleApiClient, callback);
        locationRequest.start(TimedLocationRequest.TYPE_CURRENT, null);
        return locationRequest;
    }

    public static TimedLocationRequest createWithOptions(Context context, GoogleApiClient googleApiClient, JSONObject options, @Nullable TSCallback callback) {
        TimedLocationRequest locationRequest = new TimedLocationRequest(context, googleApiClient, callback);
        locationRequest.start(TimedLocationRequest.TYPE_CONFIG, options);
        return locationRequest;
    }

    public static TimedLocationRequest createWithType(Context context, GoogleApiClient googleApiClient, int type, @Nullable TSCallback callback) {
        TimedLocationRequest locationRequest = new TimedLocationRequest(context, googleApiClient, callback);
        locationRequest.start(type, null);
        return locationRequest;
    }

    /**
     * Does not call start; the caller must call start before any updates are requested.
     */
    public TimedLocationRequest(Context ctx, GoogleApiClient googleApiClient) {
        assignRequestId();
        handler = new Handler(Looper.getMainLooper());
        apiClient = googleApiClient;
        context = ctx;
        maxLocations = DEFAULT_MAX_UPDATES;
    }

    public TimedLocationRequest(Context ctx, GoogleApiClient googleApiClient, @Nullable TSCallback callback) {
        assignRequestId();
        handler = new Handler(Looper.getMainLooper());
        apiClient = googleApiClient;
        context = ctx;
        this.callback = callback;
        maxLocations = DEFAULT_MAX_UPDATES;
    }

    /**
     * Wraps one known fix as an already-complete config request: with maxLocations 0,
     * hasEnoughLocations is true after this single addLocation, so that fix is not flagged as
     * early.
     */
    public TimedLocationRequest(Location location) {
        assignRequestId();
        this.maxLocations = 0;
        this.requestType = TimedLocationRequest.TYPE_CONFIG;
        Bundle extras = location.getExtras();
        if (extras != null) {
            extras.putInt(StringCipher.decrypt(""), requestId);
        }
        addLocation(location);
    }

    private void assignRequestId() {
        requestId = ++requestIdCounter;
    }

    /**
     * Settings supplies the default timeout; options may override the update count, timeout and
     * accuracy threshold. A JSONException skips the remaining overrides, but the request still
     * goes out with the values read so far.
     */
    public void start(int type, @Nullable JSONObject opts) {

        this.options = opts;
        this.requestType = type;
        timeoutSeconds = Settings.getLocationTimeout();

        if (opts != null) {
            try {
                if (options.has(StringCipher.decrypt(""))) {
                    maxLocations = options.getInt(StringCipher.decrypt(""));
                }
                if (opts.has(StringCipher.decrypt(""))) {
                    timeoutSeconds = options.getInt(StringCipher.decrypt(""));
                }
                if (opts.has(StringCipher.decrypt(""))) {
                    accuracyThreshold = opts.getInt(StringCipher.decrypt(""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // setNumUpdates caps deliveries at maxLocations; the expiration takes milliseconds, so a
        // 30 second timeout becomes 30000; zero interval and displacement ask for fixes as fast as
        // they come.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(maxLocations)
                .setExpirationDuration(timeoutSeconds * 1000)
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0);

        Intent locationIntent = new Intent(context, LocationService.class);
        // Appending the request id makes each request's intent distinct, so FLAG_CANCEL_CURRENT
        // only replaces a PendingIntent from this same id.
        locationIntent.setAction(StringCipher.decrypt("") + Integer.toString(requestId));

        pendingIntent = PendingIntent.getService(context, requestId, locationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, pendingIntent);

        timeoutRunnable = createTimeoutTask();
        // The timeout uses the same delay as the update expiration, so TimeoutRunnable fires when
        // the fused updates would stop.
        handler.postDelayed(timeoutRunnable, timeoutSeconds * 1000);
    }

    private Runnable createTimeoutTask()
    {
        return new TimeoutRunnable(this);
    }

    public void addLocation(Location location) {
        locations.add(location);

        // A fix at or under the threshold ends the request early; e.g. threshold 20 and accuracy
        // 15 m set maxLocations to 0, making hasEnoughLocations true.
        if (accuracyThreshold != null) {
            if (location.getAccuracy() <= accuracyThreshold) {
                // Do a fast-forward hack: stop this request as max-locations is exceeded!
                maxLocations = 0;
            }
        } else {
            if (location.getAccuracy() <= Settings.getStationaryRadius()) {
                maxLocations = 0;
            }
        }

        Bundle extras = location.getExtras();
        if (options != null) {
            extras.putString(StringCipher.decrypt(""), options.toString());
        }
        // Flag locations that arrive before enough of them have been collected.
        if (!hasEnoughLocations()) {
            // E.g. maxLocations 3 and no early stop: the first and second fixes get this flag, the
            // third does not.
            extras.putBoolean(StringCipher.decrypt(""), true);
        }
    }

    /**
     * Lower getAccuracy means a smaller error radius; ties keep the earlier fix, and an empty list
     * gives null.
     */
    public Location getBestLocation() {
        Location bestLocation = null;
        for (Location location : locations) {
            if (bestLocation == null) {
                bestLocation = location;
            }
            if (location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location;
            }
        }
        if (bestLocation != null) {
            Bundle extras = bestLocation.getExtras();
            // Extras are created if absent so the keys below can be written.
            if (extras == null) {
                extras = new Bundle();
                bestLocation.setExtras(extras);
            }

            // Removes one extras key from the chosen fix before optionally copying a boolean
            // option into its extras.
            extras.remove(StringCipher.decrypt(""));

            if (options != null) {
                try {
                    if (options.has(StringCipher.decrypt(""))) {
                        extras.putBoolean(StringCipher.decrypt(""), options.getBoolean(StringCipher.decrypt("")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return bestLocation;
    }

    public void finish() {
        if (finished) { return; }
        finished = true;
        // The timeout path; normal completion only cancels the timeout and updates below.
        if (timedOut) {
            TSLog.w(StringCipher.decrypt("") + requestId);
            if (!locations.isEmpty()) {
                TSLog.i(StringCipher.decrypt(""));

                // Let's just pretend we actually collected the locations we asked for.
                maxLocations = locations.size();
                // With maxLocations equal to the fix count, hasEnoughLocations now reports true
                // for anyone inspecting this request.
                timedOut = false;
                LocationEvent event = new LocationEvent(requestId, getBestLocation());
                EventBus.getDefault().post(event);
            } else {
                // With no fixes, the request itself is posted so subscribers see it timed out with
                // nothing collected.
                EventBus.getDefault().post(this);
            }
        }
        // Stops a still-pending timeout from firing after finish.
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        // Updates are only removed through a connected client; otherwise the call is skipped.
        if (pendingIntent != null && apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, pendingIntent);
        }
    }

    public boolean hasEnoughLocations() {
        // A maxLocations of 0 makes this true even before any fix arrives.
        return locations.size() >= maxLocations;
    }
}
