/*
 * Starts tracking. It builds the intent for BackgroundGeolocationService and replays any location
 * carried by the launch intent. Then it either starts the service or, if the service is already
 * running, resumes the tracker and answers the callback with the current state. The intent is
 * stored on the client, which shares it with StopTrackingTask.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Intent;
import android.util.Log;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONException;
import org.json.JSONObject;

class StartTrackingTask implements Runnable {
    final BackgroundGeolocation geolocation;

    private TSCallback callback;

    public StartTrackingTask(BackgroundGeolocation client, TSCallback callback) {
        super();
        this.geolocation = client;
        this.callback = callback;
    }
    public void run() {
        // Read only for the log line below; this task does not change the enabled setting.
        Boolean wasEnabled = Settings.getEnabled();
        Log.i(
            StringDecryptor.decrypt(""),
            StringDecryptor.decrypt("") + wasEnabled + StringDecryptor.decrypt("") + true
        );

        // Kept on the client so StopTrackingTask can stop the service with the same intent.
        this.geolocation.serviceIntent = new Intent(this.geolocation.context, BackgroundGeolocationService.class);
        this.geolocation.serviceIntent.putExtra(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));

        // The launch location is replayed only when the client flagged one and the intent carries
        // the extra. Malformed JSON is logged and skipped, so tracking still starts.
        if (this.geolocation.hasLaunchLocation && this.geolocation.launchIntent.hasExtra(StringDecryptor.decrypt(""))) {
            try {
                JSONObject location = new JSONObject(this.geolocation.launchIntent.getStringExtra(StringDecryptor.decrypt("")));
                this.geolocation.onLocationChange(new TSLocation(location));
            } catch (JSONException e) {
                TSLog.e(e.getMessage());
            }
        }
        // When the service has to be started, this task neither calls the callback nor clears
        // pendingStart.
        if (!BackgroundGeolocationService.isRunning()) {
            this.geolocation.context.startService(this.geolocation.serviceIntent);
        } else {
            this.geolocation.tracker.resume();
            this.callback.success(Settings.getState());
            // Cleared only after the callback has received the state.
            this.geolocation.pendingStart = null;
        }
    }
}
