/*
 * Receives activity-recognition intents on the IntentService worker thread and passes on movement
 * results over the default EventBus. onHandleIntent takes the most probable activity of each
 * result and posts the whole result only for vehicle, bicycle, running, walking, on-foot or still.
 * It drops unknown, tilting and any other type. getActivityName maps a type code to a label string
 * for code in the same package. When EventBus delivers a no-subscriber event, the service logs a
 * warning and stops itself.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class ActivityRecognitionService extends IntentService
{
    private static final String logTag = LocationService$TSLog.decryptString("");

    public ActivityRecognitionService() {
        // IntentService uses this name for its worker thread.
        super(LocationService$TSLog.decryptString(""));
    }

    /**
     * Runs only if EventBus delivers a NoSubscriberEvent here, meaning a posted event reached no
     * subscriber.
     */
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.w(LocationService$TSLog.decryptString(""));
        this.stopSelf();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored and post nothing.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            // Only the single top activity decides. For example, a result ranking STILL first and
            // WALKING second is posted because STILL is in the list.
            switch (result.getMostProbableActivity().getType()) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.RUNNING:
                case DetectedActivity.WALKING:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.STILL:
                    // Subscribers receive the full result, including every ranked activity, not
                    // just the top type.
                    EventBus.getDefault().post(result);
                    break;
                // TILTING and any unlisted code also fall through here and post nothing.
                case DetectedActivity.UNKNOWN:
                default:
                    break;
            }
        }
    }

    /**
     * Every known constant has its own label, including TILTING and UNKNOWN, which onHandleIntent
     * never posts. Any other code gets the default label.
     */
    static String getActivityName(int type) {
        switch(type) {
            case DetectedActivity.IN_VEHICLE:
                return LocationService$TSLog.decryptString("");
            case DetectedActivity.ON_BICYCLE:
                return LocationService$TSLog.decryptString("");
            case DetectedActivity.ON_FOOT:
                return LocationService$TSLog.decryptString("");
            case DetectedActivity.WALKING:
                return LocationService$TSLog.decryptString("");
            case DetectedActivity.RUNNING:
                return LocationService$TSLog.decryptString("");
            case DetectedActivity.STILL:
                return LocationService$TSLog.decryptString("");
            case DetectedActivity.TILTING:
                return LocationService$TSLog.decryptString("");
            case DetectedActivity.UNKNOWN:
                return LocationService$TSLog.decryptString("");
            default:
                return LocationService$TSLog.decryptString("");
        }
    }
}
