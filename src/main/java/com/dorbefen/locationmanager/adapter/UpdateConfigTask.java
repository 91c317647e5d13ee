/*
 * Applies a JSON config patch to Settings and posts a ConfigChange event on the default EventBus.
 * It reconfigures the client only when the patch contains a particular key, then answers the
 * callback with the resulting state and prints the settings.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.event.TSEvent;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

class UpdateConfigTask implements Runnable {
    final BackgroundGeolocation geolocation;

    private TSCallback callback;
    private JSONObject params;

    public UpdateConfigTask(BackgroundGeolocation client, JSONObject params, TSCallback callback) {
        super();
        this.geolocation = client;
        this.params = params;
        this.callback = callback;
    }
    public void run() {
        // Settings are updated before the event is posted, so subscribers read the new values.
        Settings.update(this.params);
        EventBus.getDefault().post(new TSEvent.ConfigChange());

        // Only patches that contain this key trigger reconfigure; other patches only update
        // Settings.
        if (this.params.has(StringDecryptor.decrypt(""))) {
            this.geolocation.reconfigure();
        }

        this.callback.success(Settings.getState());
        TSLog.box(StringDecryptor.decrypt(""));
        Settings.print();
    }
}
