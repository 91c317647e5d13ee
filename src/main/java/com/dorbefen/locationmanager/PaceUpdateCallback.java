/*
 * Receives the outcome of the location request made for a pace change. On success the location is
 * turned into JSON once and used three ways: as a MotionChange event, as a record to store, and as
 * the answer. On error only the task's callback hears of it.
 */
package com.dorbefen.locationmanager;

import android.location.Location;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.TSEvent;
import com.dorbefen.locationmanager.location.TSLocation;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Answers the pace request: its location becomes the motion change, is stored, and answers the ChangePaceTask.
 */
class PaceUpdateCallback implements TSCallback {
    final BackgroundGeolocationService service;
    /**
     * May be null, and its callback may be null too, as when TSLocationManager.resume posts a
     * task.
     */
    final BackgroundGeolocation.ChangePaceTask task;

    PaceUpdateCallback(BackgroundGeolocationService service, BackgroundGeolocation.ChangePaceTask task) {
        this.service = service;
        this.task = task;
    }

    @Override
    public void success(Object result) {
        Location location = (Location) result;
        BackgroundGeolocation adapter = service.adapter;
        JSONObject json = adapter.getLocationManager().toJson(location);
        // Reads the service's movingState as it is at this moment, not as it was when the task was
        // posted.
        EventBus.getDefault().post(new TSEvent.MotionChange(service.movingState, location, json));
        // Storing is only queued on the adapter's worker thread, so the callback below can be
        // answered before the row is written.
        adapter.onLocationChange(new TSLocation(json));
        if (task != null && task.callback != null) {
            task.callback.success(json);
        }
    }

    @Override
    public void error(Object error) {
        if (task != null && task.callback != null) {
            task.callback.error(error);
        }
    }
}
