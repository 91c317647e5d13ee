package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.event.StringCipher;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class ScheduleService extends Service {
    private static String TAG = StringCipher.decrypt("");
    private BackgroundGeolocation backgroundGeolocation;
    private List schedules;
    private static ScheduleService instance = null;

    public static boolean isRunning() {
        return (instance != null);
    }

    /**
     * Construct ScheduleService.
     */
    public ScheduleService() {
        schedules = new CopyOnWriteArrayList();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    /**
     * Starting the ScheduleService involves parsing the {@link Settings#getSchedule} from config and building a {@link #schedules}.
     * After successfully parsing, we check {@link #scheduleNext} to see if we're currently within tracking hours and
     * either post a ScheduleEvent or setAlarm for the next up-coming tracking-window.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TSLog.box(StringCipher.decrypt(""));

        instance = this;
        backgroundGeolocation = BackgroundGeolocation.getInstance(getApplicationContext(), intent);

        // Register with the EventBus to receive ScheduleEvents.
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            synchronized (eventBus) {
                eventBus.register(this);
            }
        }

        JSONArray schedule = Settings.getSchedule();

        schedules.clear();
        for (int i=0;i<schedule.length();i++) {
            try {
                ScheduleEntry s = new ScheduleEntry(schedule.getString(i));
                schedules.add(s);
                TSLog.boxRow(s.toString());
            } catch (JSONException e) {
                Log.e(TAG, StringCipher.decrypt(""));
                e.printStackTrace();
            }
        }

        Calendar now = Calendar.getInstance(Locale.US);
        Boolean isEnabled = Settings.getEnabled();

        scheduleNext(now, isEnabled);

        return START_STICKY;
    }

    /**
     * Calculates the next-upcoming tracking window and whether or not we're within a scheduler "ON" window.
     *
     * @param now The current time.
     * @param enabled whether tracking is currently enabled.
     */
    private void scheduleNext(Calendar now, Boolean enabled) {
        int day = now.get(Calendar.DAY_OF_WEEK);
        ScheduleEntry nextEntry = null; // <-- calculate the next schedule.

        TSLog.box(StringCipher.decrypt("") + day);

        // Find the first entry for this day-of-week which hasn't ended yet.
        for (ScheduleEntry entry : (List<ScheduleEntry>) schedules) {
            entry.evaluate(now);

            if (entry.hasDay(day) && now.before(entry.offTime)) {
                nextEntry = entry;
                break;
            }
        }
        if (nextEntry != null) {
            TSLog.boxRow(StringCipher.decrypt("") + nextEntry.toString());

            // Are we currently within a next-entry window?
            if (now.after(nextEntry.onTime) && now.before(nextEntry.offTime)) {
                if (!enabled) {
                    // Entering a Schedule-ON window: but we're in the Scheduled-OFF state.
                    ScheduleEvent event = new ScheduleEvent(true);
                    EventBus.getDefault().post(event);
                } else {
                    setAlarm(false, nextEntry.offTime);
                }
            } else if (now.before(nextEntry.onTime)) {
                if (enabled) {
                    // Entering a Schedule-OFF window: but we're in the Scheduled-ON state.
                    ScheduleEvent event = new ScheduleEvent(false);
                    EventBus.getDefault().post(event);
                } else {
                    setAlarm(true, nextEntry.onTime);
                }
            } else if (now.after(nextEntry.offTime)) {
                if (enabled) {
                    ScheduleEvent event = new ScheduleEvent(false);
                    EventBus.getDefault().post(event);
                } else {
                    now.add(Calendar.DAY_OF_YEAR, 1);
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    scheduleNext(now, enabled);
                }
            } else {
                TSLog.e(StringCipher.decrypt(""));
            }
        }
        else {
            TSLog.boxRow(StringCipher.decrypt(""));
            // With no entry on any day of the week there is no next window.
            boolean anyDay = false;
            for (ScheduleEntry entry : (List<ScheduleEntry>) schedules) {
                for (int weekday = Calendar.SUNDAY; weekday <= Calendar.SATURDAY; weekday++) {
                    anyDay = anyDay || entry.hasDay(weekday);
                }
            }
            if (!anyDay) {
                return;
            }
            now.add(Calendar.DAY_OF_YEAR, 1);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            scheduleNext(now, enabled);
        }
    }

    /**
     * Recalculates the schedule and starts or stops the tracking service.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onScheduleEvent(ScheduleEvent event) {
        TSLog.box(StringCipher.decrypt("")+ event.isEnabled());

        Calendar now = Calendar.getInstance(Locale.US);

        scheduleNext(now, event.isEnabled());

        // We're entering schedule-ON or entering schedule-OFF window.
        Intent startSvc = new Intent(this, BackgroundGeolocationService.class);
        if (event.isEnabled()) {
            if (!BackgroundGeolocationService.isRunning()) {
                startService(startSvc);
            }
        } else {
            // Reset the moving state and stop the service.
            Settings.setIsMoving(false);
            stopService(startSvc);
        }
    }

    /**
     * Set an alarm for start OR stop of tracking.
     * @param isEnable true to ENABLE tracking, false to DISABLE tracking.
     * @param atTime when the alarm fires.
     */
    private void setAlarm(Boolean isEnable, Calendar atTime) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat dateFormat = new SimpleDateFormat(StringCipher.decrypt(""));
        TSLog.notice(StringCipher.decrypt("")
                + isEnable + StringCipher.decrypt("") + dateFormat.format(atTime.getTime())
                + StringCipher.decrypt("") + atTime.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));

        Intent intent = new Intent(this, AlarmService.class);
        intent.putExtra(StringCipher.decrypt(""), isEnable);
        PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(StringCipher.decrypt(""));
        am.set(AlarmManager.RTC_WAKEUP, atTime.getTimeInMillis(), pi);
    }

    /**
     * Clean up AlarmManager, EventBus, etc.
     */
    @Override
    public void onDestroy() {
        TSLog.box(StringCipher.decrypt(""));
        instance = null;

        //Cancel Alarm
        Intent intent = new Intent(this, AlarmService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(StringCipher.decrypt(""));
        am.cancel(pendingIntent);

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            synchronized (eventBus) {
                eventBus.unregister(this);
            }
        }
    }
}
