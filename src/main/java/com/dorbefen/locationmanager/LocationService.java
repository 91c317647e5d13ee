/*
 * Runs each incoming intent on an IntentService worker, stopping the service unless Settings is
 * loaded and valid. Location intents go to handleLocationResult, which tags every location with
 * battery state, a random id and an optional number taken from the action, then posts to the
 * default EventBus. Heartbeat and stop-timeout intents post their TSEvent only while Settings is
 * enabled.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.event.TSEvent;
import com.dorbefen.locationmanager.location.LocationEvent;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class LocationService extends IntentService {
    /**
     * These run during class initialisation; because decryptString keys its output on the calling
     * frame, moving any of these calls into another method changes the string it returns.
     */
    private static final String logTag = LocationService$TSLog.decryptString("");
    private static final float scaleFactor = 1000.0f;

    public static final String locationAction = LocationService$TSLog.decryptString("");
    public static final String heartbeatAction = LocationService$TSLog.decryptString("");
    public static final String stopTimeoutAction = LocationService$TSLog.decryptString("");

    public final static int typeOne = 1;
    public final static int typeTwo = 2;
    public final static int typeThree = 3;
    public final static int typeFour = 4;

    public LocationService() {
        super(LocationService$TSLog.decryptString(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null action would make the toLowerCase call below throw.
        final String action = intent.getAction();

        TSLog.notice(LocationService$TSLog.decryptString("") + action);

        if (!Settings.isLoaded()) {
            TSLog.w(LocationService$TSLog.decryptString(""));
            stopSelf();
            return;
        }
        if (!Settings.isValid()) {
            stopSelf();
            return;
        }

        // Location actions match by substring, so a suffixed action still qualifies, and this test
        // runs first, so it wins over the others.
        if (action.toLowerCase().contains(LocationService$TSLog.decryptString(""))) {
            handleLocationResult(intent);
        } else if (action.equalsIgnoreCase(LocationService$TSLog.decryptString(""))) {
            postStopTimeout(intent);
        } else if (action.equalsIgnoreCase(LocationService$TSLog.decryptString(""))) {
            postHeartbeat(intent);
        }
    }

    // EventBus "NoSubscriberEvent"
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.w(LocationService$TSLog.decryptString(""));
        stopSelf();
    }

    private void handleLocationResult(Intent intent) {
        if (LocationResult.hasResult(intent)) {
            Integer hypothesis = null;

            final String action = intent.getAction();
            if (action != null) {
                // The second piece of the split action, if present, becomes the hypothesis; a
                // non-numeric piece makes Integer.valueOf throw NumberFormatException.
                final String[] parts = action.split(LocationService$TSLog.decryptString(""));
                if (parts.length > 1) {
                    hypothesis = Integer.valueOf(parts[1]);
                }
            }

            TSLog.box(LocationService$TSLog.decryptString(""));

            LocationResult locationResult = LocationResult.extractResult(intent);

            // Battery state is read once per intent, so every location in this result gets the
            // same values.
            Bundle info = getBatteryInfo(this);
            Float batteryLevel = info.getFloat(LocationService$TSLog.decryptString(""));
            Boolean batteryIsCharging = info.getBoolean(LocationService$TSLog.decryptString(""));

            for (Location location : locationResult.getLocations()) {
                Bundle extras = location.getExtras();
                if (extras == null) {
                    // A location without extras gets a fresh Bundle, which setExtras attaches
                    // below.
                    extras = new Bundle();
                }
                if (hypothesis != null) {
                    extras.putInt(LocationService$TSLog.decryptString(""), hypothesis);
                }
                // Battery info
                extras.putFloat(LocationService$TSLog.decryptString(""), batteryLevel);
                extras.putBoolean(LocationService$TSLog.decryptString(""), batteryIsCharging);

                // Each location gets its own random UUID, even within one result.
                extras.putString(LocationService$TSLog.decryptString(""), UUID.randomUUID().toString());

                TSLog.boxRow(location.toString());
                location.setExtras(extras);
            }

            // With a hypothesis only the last location is posted, inside a LocationEvent;
            // otherwise the whole LocationResult goes out.
            if (hypothesis != null) {
                EventBus.getDefault().post(new LocationEvent(hypothesis, locationResult.getLastLocation()));
            } else {
                EventBus.getDefault().post(locationResult);
            }
        }
    }

    public static Bundle getBatteryInfo(Context context) {
        float batteryLevel = -1;
        boolean batteryIsCharging = false;

        // Registering a null receiver returns the current sticky battery broadcast without
        // subscribing, or null if there is none.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(LocationService$TSLog.decryptString("")));
        if (batteryIntent != null && batteryIntent.hasExtra(LocationService$TSLog.decryptString(""))) {
            // The level is the raw level divided by the scale, e.g. 45 / 100 = 0.45; when the
            // extra is absent, -1 and not-charging are returned.
            batteryLevel = (float) batteryIntent.getIntExtra(LocationService$TSLog.decryptString(""), -1) / batteryIntent.getIntExtra(LocationService$TSLog.decryptString(""), -1);
            final int status = batteryIntent.getIntExtra(LocationService$TSLog.decryptString(""), -1);
            // A full battery also counts as charging.
            batteryIsCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        }

        Bundle info = new Bundle();
        info.putFloat(LocationService$TSLog.decryptString(""), batteryLevel);
        info.putBoolean(LocationService$TSLog.decryptString(""), batteryIsCharging);

        return info;
    }

    private void postHeartbeat(Intent intent) {
        // Checked per intent; when disabled, the service stops without posting.
        if (!Settings.getEnabled()) {
            stopSelf();
            return;
        }

        EventBus.getDefault().post(new TSEvent.Heartbeat());
    }

    private void postStopTimeout(Intent intent) {
        if (!Settings.getEnabled()) {
            stopSelf();
            return;
        }

        EventBus.getDefault().post(new TSEvent.StopTimeout());
    }

}
