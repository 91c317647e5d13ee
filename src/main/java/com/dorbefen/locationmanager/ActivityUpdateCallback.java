package com.dorbefen.locationmanager;

import android.location.Location;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;

/**
 * Answers the ChangePaceTask with the renewed request's location, without changing pace.
 */
class ActivityUpdateCallback implements TSCallback {
    final BackgroundGeolocationService service;
    final BackgroundGeolocation.ChangePaceTask task;

    ActivityUpdateCallback(BackgroundGeolocationService service, BackgroundGeolocation.ChangePaceTask task) {
        this.service = service;
        this.task = task;
    }

    @Override
    public void success(Object result) {
        if (task != null && task.callback != null) {
            task.callback.success(service.adapter.getLocationManager().toJson((Location) result));
        }
    }

    @Override
    public void error(Object error) {
        if (task != null && task.callback != null) {
            task.callback.error(error);
        }
    }
}
