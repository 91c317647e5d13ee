/*
 * Runnable that asks the client's tracker to initialise its providers when it runs.
 */
package com.dorbefen.locationmanager.adapter;

class ProviderInitTask implements Runnable {
    final BackgroundGeolocation geolocation;

    ProviderInitTask(BackgroundGeolocation client) {
        super();
        this.geolocation = client;
    }

    public void run() {
        this.geolocation.tracker.initProviders();
    }
}
