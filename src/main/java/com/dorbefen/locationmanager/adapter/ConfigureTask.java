/*
 * Runnable that applies a JSON configuration to the shared Settings, then either starts tracking
 * through the geolocation or reports the current Settings state to the callback.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;

class ConfigureTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONObject config;
    private TSCallback callback;

    public ConfigureTask(BackgroundGeolocation geolocation, JSONObject config, TSCallback callback) {
        this.geolocation = geolocation;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void run() {
        Settings.configure(config);

        /*
         * Begin tracking if tracking is enabled
         */
        Boolean started = false;
        // When Settings holds this key, tracking starts only if both enabled and scheduler-enabled
        // are true; otherwise the scheduler flag is forced off and the enabled flag alone decides.
        if (Settings.values.containsKey(StringDecryptor.decrypt(""))) {
            started = Settings.getEnabled() && Settings.getSchedulerEnabled();
        } else {
            Settings.setSchedulerEnabled(false);
            started = Settings.getEnabled();
        }
        if (started) {
            geolocation.start(callback);
        } else {
            callback.success(Settings.getState());
        }
    }
}
