/*
 * Receives geofencing intents, turns each into a GeofencingEvent and forwards enter, exit and
 * dwell transitions to the default EventBus. Before posting, it adds to the triggering Location's
 * extras a string entry, the battery fraction and a charging flag read from a sticky broadcast.
 * Events that report an error are logged and dropped, and other transition values are not posted.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * An {@link IntentService} that handles geofencing events and posts them to the {@link EventBus}.
 */
public class GeofenceService extends IntentService {
    private static final String logTag = EncodedStrings.decode("");

    public GeofenceService() {
        super(EncodedStrings.decode(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        Log.i(EncodedStrings.decode(""), EncodedStrings.decode("") + event);
        if (event.hasError()) {
            Log.e(EncodedStrings.decode(""), EncodedStrings.decode("") + event.getErrorCode());
            return;
        }

        Location location = event.getTriggeringLocation();
        Bundle extras = location.getExtras();
        // A Location may carry no extras, so a fresh bundle is created here and written back later
        // with setExtras.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(EncodedStrings.decode(""), EncodedStrings.decode(""));

        // Grab BatteryStatus
        Intent batteryStatus = registerReceiver(null, new IntentFilter(EncodedStrings.decode("")));
        // With a null receiver, registerReceiver registers nothing and only returns the current
        // sticky broadcast matching the filter. It returns null when none exists, and then the
        // battery entries are skipped.
        if (batteryStatus != null) {
            int level = batteryStatus.getIntExtra(EncodedStrings.decode(""), -1);
            int scale = batteryStatus.getIntExtra(EncodedStrings.decode(""), -1);
            // The cast makes this a floating-point division, so a level of 45 on a scale of 100
            // gives 0.45.
            float batteryLevel = (float) level / scale;
            extras.putFloat(EncodedStrings.decode(""), batteryLevel);

            int chargingType = batteryStatus.getIntExtra(EncodedStrings.decode(""), -1);
            // Both the charging and the full statuses count as charging.
            boolean chargingStatus = (chargingType == BatteryManager.BATTERY_STATUS_CHARGING) || (chargingType == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(EncodedStrings.decode(""), chargingStatus);
        }
        location.setExtras(extras);

        int transition = event.getGeofenceTransition();
        if ((transition   == Geofence.GEOFENCE_TRANSITION_ENTER) ||
            (transition   == Geofence.GEOFENCE_TRANSITION_EXIT) ||
            (transition   == Geofence.GEOFENCE_TRANSITION_DWELL)) {
                EventBus.getDefault().post(event);
        }
    }

}
