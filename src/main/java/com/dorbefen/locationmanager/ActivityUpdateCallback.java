/*
 * Answers a ChangePaceTask with the location as JSON. Unlike PaceUpdateCallback.success, it posts
 * no MotionChange and stores nothing, and errors go through the inherited error method.
 */
package com.dorbefen.locationmanager;

import android.location.Location;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

/**
 * Answers the ChangePaceTask with the renewed request's location, without changing pace.
 */
class ActivityUpdateCallback extends PaceUpdateCallback {
    ActivityUpdateCallback(BackgroundGeolocationService service, BackgroundGeolocation.ChangePaceTask task) {
        super(service, task);
    }

    @Override
    public void success(Object result) {
        // A null task or a null callback means no answer is given.
        if (task != null && task.callback != null) {
            task.callback.success(service.adapter.getLocationManager().toJson((Location) result));
        }
    }
}
