/*
 * Stops tracking. It saves enabled=false, stops the service if StartTrackingTask stored an intent,
 * and clears the client's pending start and service intent so the next start builds them anew.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.settings.Settings;

class StopTrackingTask implements Runnable{
    final BackgroundGeolocation geolocation;
    StopTrackingTask(BackgroundGeolocation client) {
        super();
        this.geolocation = client;
    }
    public void run() {
        Settings.setEnabled(false);
        // serviceIntent is null when no start has run since the last stop, and then stopService is
        // skipped.
        if (this.geolocation.serviceIntent != null) {
            this.geolocation.context.stopService(this.geolocation.serviceIntent);
        }
        this.geolocation.pendingStart = null;
        this.geolocation.serviceIntent = null;
    }
}
