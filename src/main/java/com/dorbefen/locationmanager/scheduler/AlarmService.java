/*
 * A short-lived service started by the schedule's alarm. It turns a boolean extra from the intent
 * into a ScheduleEvent on the EventBus and stops itself straight away.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorbefen.locationmanager.event.StringCipher;

import org.greenrobot.eventbus.EventBus;

/**
 * Started by the schedule's alarm: posts the ScheduleEvent for the alarm's extra, then stops.
 */
public class AlarmService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent posts nothing, and a missing extra posts false.
        if (intent != null) {
            // the extra's name is the one ScheduleService.setAlarm gives
            EventBus.getDefault().post(new ScheduleEvent(intent.getBooleanExtra(StringCipher.decrypt(""), false)));
        }
        stopSelf();
        // Not sticky, so if the process dies the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
}
