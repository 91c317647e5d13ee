/*
 * Tracks one-off location requests by id and hands their results back. createRequest builds a
 * TimedLocationRequest and files it in requests. Location events for that id are collected until
 * the request has enough; it is then removed and finished, and its callback gets the best
 * location. A timeout event removes the request and answers with ERROR_TIMEOUT instead. Locations
 * that arrive as a LocationResult belong to no request and go straight to the adapter for storage.
 * All three handlers are EventBus subscribers, registered in the constructor.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.TSEvent;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the live {@link TimedLocationRequest}s and the last location, and answers each request once it is done.
 */
public class TSLocationManager {
    /**
     * Carried both by the request callback's error and by the posted LocationError when a request
     * times out.
     */
    public static final int ERROR_TIMEOUT = 408;

    private final BackgroundGeolocation adapter;
    private final Context context;
    private final GoogleApiClient apiClient;
    /**
     * Guarded by this object's lock; every access to it below is synchronized.
     */
    private final Map<Integer, TimedLocationRequest> requests = new HashMap<>();
    /**
     * Set by request events and by the moving stream, whichever came last.
     */
    private Location lastLocation;

    public TSLocationManager(BackgroundGeolocation adapter, Context context, GoogleApiClient apiClient) {
        this.adapter = adapter;
        this.context = context;
        this.apiClient = apiClient;
        EventBus.getDefault().register(this);
    }

    public TimedLocationRequest createRequest(TSCallback callback) {
        return add(TimedLocationRequest.create(context, apiClient, callback));
    }

    public TimedLocationRequest createRequest(int type, TSCallback callback) {
        return add(TimedLocationRequest.createWithType(context, apiClient, type, callback));
    }

    public TimedLocationRequest requestLocations(int type) {
        // With no callback, nothing is answered when this request completes.
        return createRequest(type, null);
    }

    synchronized TimedLocationRequest add(TimedLocationRequest request) {
        // A request whose id is already in the map replaces the old entry, and the old request is
        // then never finished here.
        requests.put(request.requestId, request);
        return request;
    }

    /**
     * Removes the request first and then finishes it, so the request is gone from the map before
     * finish runs.
     */
    public synchronized void removeRequest(TimedLocationRequest request) {
        requests.remove(request.requestId);
        request.finish();
    }

    public synchronized void stopAll() {
        // Iterates over a copy because removeRequest changes the map.
        for (TimedLocationRequest request : new ArrayList<>(requests.values())) {
            removeRequest(request);
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void initProviders() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        EventBus.getDefault().post(new TSEvent.LocationProviderChange(locationManager));
    }

    /**
     * Re-applies the stored pace to the running service.
     */
    public void resume() {
        // The callback is null, so nothing is answered once the pace is set.
        EventBus.getDefault().post(new BackgroundGeolocation.ChangePaceTask(Settings.getIsMoving(), null));
    }

    /**
     * Writes seven fixed keys first, then every extra from the Location's Bundle, so an extra with
     * the same name, such as speed, overwrites the fixed value. An extra that JSONObject.wrap
     * cannot convert comes back null, and putting null removes the key. A JSONException, which
     * org.json throws for NaN or infinite doubles, stops filling at that key, and the partial
     * object is still returned.
     */
    public JSONObject toJson(Location location) {
        JSONObject json = new LocationJsonObject(this);
        try {
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("accuracy", location.getAccuracy());
            json.put("speed", location.getSpeed());
            json.put("heading", location.getBearing());
            json.put("altitude", location.getAltitude());
            json.put("timestamp", location.getTime());
            Bundle extras = location.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    json.put(key, JSONObject.wrap(extras.get(key)));
                }
            }
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
        }
        return json;
    }

    @Subscribe
    public void onLocationEvent(LocationEvent event) {
        TimedLocationRequest request;
        synchronized (this) {
            request = requests.get(event.requestId);
            // An id that is not in the map, such as one already completed or timed out, is ignored
            // and does not update lastLocation.
            if (request == null) {
                return;
            }
            lastLocation = event.location;
            request.addLocation(event.location);
            if (!request.hasEnoughLocations()) {
                return;
            }
            // The callback below runs outside the lock, so host code never runs while requests is
            // held.
            removeRequest(request);
        }
        if (request.callback != null) {
            // getBestLocation chooses among all the locations this request gathered.
            request.callback.success(request.getBestLocation());
        }
    }

    @Subscribe
    public void onRequestTimeout(TimedLocationRequest request) {
        synchronized (this) {
            requests.remove(request.requestId);
        }
        if (request.callback != null) {
            request.callback.error(ERROR_TIMEOUT);
        }
        // Posted even when there is no callback, so bus listeners learn of every timeout.
        EventBus.getDefault().post(new TSEvent.LocationError(ERROR_TIMEOUT));
    }

    // The moving stream: locations that no request asked for.
    @Subscribe
    public void onLocationResult(LocationResult result) {
        // Each location is stored in turn, and lastLocation ends up as the last one in the result.
        for (Location location : result.getLocations()) {
            lastLocation = location;
            adapter.onLocationChange(new TSLocation(this, location));
        }
    }
}
