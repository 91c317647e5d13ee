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
    private static final String logTag = StringDecoder.decode("");

    public ActivityRecognitionService() {
        super(StringDecoder.decode(""));
    }

    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.w(StringDecoder.decode(""));
        this.stopSelf();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            switch (result.getMostProbableActivity().getType()) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.RUNNING:
                case DetectedActivity.WALKING:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.STILL:
                    EventBus.getDefault().post(result);
                    break;
                case DetectedActivity.UNKNOWN:
                default:
                    break;
            }
        }
    }

    private String getActivityName(int type) {
        switch(type) {
            case DetectedActivity.IN_VEHICLE:
                return StringDecoder.decode("");
            case DetectedActivity.ON_BICYCLE:
                return StringDecoder.decode("");
            case DetectedActivity.ON_FOOT:
                return StringDecoder.decode("");
            case DetectedActivity.WALKING:
                return StringDecoder.decode("");
            case DetectedActivity.RUNNING:
                return StringDecoder.decode("");
            case DetectedActivity.STILL:
                return StringDecoder.decode("");
            case DetectedActivity.TILTING:
                return StringDecoder.decode("");
            case DetectedActivity.UNKNOWN:
                return StringDecoder.decode("");
            default:
                return StringDecoder.decode("");
        }
    }
}
