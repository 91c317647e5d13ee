/*
 * Runs location tracking as an Android service. onStartCommand fetches the shared adapter,
 * registers with the default EventBus and, once the Google API client is connected, start()
 * enables tracking: it registers a broadcast receiver, requests activity updates, restarts
 * geofence monitoring and applies the stored motion state. Activity-recognition results drive
 * changePace, which swaps location requests between moving and stationary modes. A stop-timeout
 * alarm delays the switch to stationary, and a repeating heartbeat alarm runs while stationary.
 * Config, provider and pace events can arrive on EventBus posting or async threads, so changePace
 * is synchronized. onDestroy unregisters everything and clears the static instance that isRunning
 * reports.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.StringCipher;
import com.dorbefen.locationmanager.event.TSEvent;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.location.TimedLocationRequest;
import com.dorbefen.locationmanager.settings.Settings;

import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps its tracking state in instance fields, and EventBus subscriber methods read and change
 * that state from whichever thread delivers each event.
 */
public class BackgroundGeolocationService extends Service {

    private static final String tagOne = LocationService$TSLog.decryptString("");
    private static final String tagTwo = LocationService$TSLog.decryptString("");
    private static final String tagThree = LocationService$TSLog.decryptString("");

    /**
     * Set at the top of every onStartCommand and cleared first thing in cleanup, so isRunning
     * reflects whether the system has started this service and not yet destroyed it.
     */
    private static BackgroundGeolocationService instance = null;

    public static final String ACTION_LOCATION = LocationService$TSLog.decryptString("");
    public static final String ACTION_HEARTBEAT = LocationService$TSLog.decryptString("");

    BackgroundGeolocation adapter;

    private Integer startId = null;
    private Boolean started = false;

    /**
     * Stays false until start() runs, and changePace returns early while it is false, so pace
     * requests that arrive before the API client connects are dropped.
     */
    private Boolean ready = false;

    /**
     * Null means no pace has been applied yet. isMoving treats null as stationary, while
     * changePace treats null as differing from both true and false, so the first call always does
     * a full setup.
     */
    Boolean movingState = null;
    /**
     * Lets onConfigChange start or stop the foreground notification only when the setting actually
     * differs from the current state.
     */
    private Boolean foreground = false;

    private int notificationId;
    /**
     * Both PendingIntents are kept so their alarms can later be cancelled through AlarmManager.
     */
    private PendingIntent stopTimeoutIntent = null;
    private PendingIntent heartbeatIntent = null;

    /**
     * Zero means no stop-timeout is running. Otherwise it is the wall-clock millisecond when one
     * started. onActivityRecognitionResult uses it to tell a new stationary period from one
     * already counting down.
     */
    private long stopTimeoutStart = 0;
    private Location stopLocation = null;
    // Time after which the service stops itself.
    private Date stopAfterDate;

    // Active location requests, removed before being replaced.
    private TimedLocationRequest providerRequest;
    private TimedLocationRequest paceRequest;
    private TimedLocationRequest activityRequest;

    private Intent lastIntent;

    private Handler handler=null;

    private Boolean destroyed = false;

    private BroadcastReceiver serviceReceiver;

    /**
     * Returns true from the first onStartCommand until cleanup, and this includes a failed license
     * check, because instance is assigned before that check.
     */
    public static boolean isRunning() {
        return instance != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service, so an empty intent
        // carrying a boolean extra is substituted.
        if (intent == null) {
            intent = new Intent();
            intent.putExtra(LocationService$TSLog.decryptString(""), true);
        }
        // Fetch our adapter singleton
        adapter = BackgroundGeolocation.getInstance(getApplicationContext(), intent);

        instance = this;

        // On failure, handleLicenseFailure posts a LicenseFailure event and calls stopSelf.
        // START_NOT_STICKY then keeps the system from recreating the service.
        if (!Settings.activityIsLoaded(getPackageName())) {
            handleLicenseFailure();
            return START_NOT_STICKY;
        }

        lastIntent = intent;
        // The latest start id becomes the id of the foreground notification.
        notificationId = startId;

        TSLog.d(LocationService$TSLog.decryptString("") + intent + LocationService$TSLog.decryptString("") + getApplicationContext());

        EventBus bus = EventBus.getDefault();
        // Locking the bus object, which cleanup also locks, keeps the check and the register
        // together. EventBus throws if the same subscriber is registered twice.
        synchronized(bus) {
            if (!bus.isRegistered(this)) {
                bus.register(this);
            }
        }

        if (Settings.getForegroundService()) {
            startForegroundNotification();
        }

        if (Settings.hasWarning() && Settings.getDebug()) {
            CharSequence msg = LocationService$TSLog.decryptString("");
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            TSLog.w(msg.toString());
        }

        // When the client is connected, tracking starts at once. While it is connecting, start is
        // deferred to onGooglePlayServicesConnected. In any other client state nothing starts
        // here.
        GoogleApiClient googleApiClient = adapter.getGoogleApiClient();
        if (googleApiClient.isConnected()) {
            start();
        } else if (googleApiClient.isConnecting()) {
            TSLog.notice(LocationService$TSLog.decryptString(""));
        }

        // Sticky unless configured to stop on terminate.
        return (Settings.getStopOnTerminate()) ? START_NOT_STICKY : START_STICKY;
    }


    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onGooglePlayServicesConnected(TSEvent.GooglePlayServicesConnected event) {
        TSLog.i(LocationService$TSLog.decryptString(""));
        start();
    }

    /**
     * Order matters here: ready must be true before changePace or the call is ignored, and
     * movingState is reset to null so the persisted pace is applied in full. A repeated start
     * keeps the existing receiver rather than registering a second one.
     */
    private void start() {
        Settings.setEnabled(true);

        // Log current settings.
        TSLog.box(LocationService$TSLog.decryptString(""));
        Settings.print();
        TSLog.unbox();

        // Notify listeners that tracking has started.
        EventBus.getDefault().post(new TSEvent.Started());

        // Setup our Event-handlers.
        IntentFilter intentFilter = new IntentFilter(LocationService$TSLog.decryptString(""));
        if (serviceReceiver == null) {
            serviceReceiver = new ServiceReceiver(this);
            registerReceiver(serviceReceiver, intentFilter);
        }

        started = true;
        ready = true;
        movingState = null;

        // Request activity updates.
        adapter.requestActivityUpdates();

        // Restart geofences
        adapter.getGeofenceService().startMonitoring();

        // Apply the persisted motion state.
        changePace(Settings.getIsMoving());

        // A non-positive value leaves stopAfterDate unchanged. For example, 30 minutes gives now
        // plus 30*60*1000 = 1,800,000 ms.
        int stopAfterMinutes = Settings.getStopAfterElapsedMinutes();
        if (stopAfterMinutes > 0) {
            long now = System.currentTimeMillis();
            stopAfterDate = new Date(now + (stopAfterMinutes*60*1000));
        }

        // changePace starts no heartbeat when movingState was null, so start schedules it here if
        // the restored state is stationary in tracking mode with a positive interval.
        cancelHeartbeat();
        if (!Settings.getIsMoving() && Settings.isLocationTrackingMode() && Settings.getHeartbeatInterval() > 0) {
            startHeartbeat(Settings.getHeartbeatInterval());
        }
    }

    /**
     * Uses the configured title, or the app label when none is set. The color is applied only on
     * Lollipop and later, and Color.parseColor throws on a string it cannot parse.
     */
    @TargetApi(value = android.os.Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundNotification() {
        TSLog.i(LocationService$TSLog.decryptString(""));
        foreground = true;
        Context context = getApplicationContext();
        PackageManager pm = getPackageManager();
        ApplicationInfo appInfo = context.getApplicationInfo();

        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());

        // Tapping the notification opens the app's launch activity. FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        String title = Settings.getNotificationTitle();
        if (title == null) {
            title = context.getString(appInfo.labelRes);
        }
        String color = Settings.getNotificationColor();

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(Settings.getNotificationText());
        notificationBuilder.setSmallIcon(getNotificationIconResId());
        if ((color != null) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)) {
            notificationBuilder.setColor(Color.parseColor(color));
        }
        notificationBuilder.setContentIntent(pendingIntent);

        Notification notification = buildNotification(notificationBuilder);
        // Marks the notification ongoing and not clearable before it is handed to startForeground.
        notification.flags |= (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE);
        startForeground(notificationId, notification);
    }

    private void stopForegroundNotification() {
        TSLog.i(LocationService$TSLog.decryptString(""));
        foreground = false;
        // Passing true also removes the notification.
        stopForeground(true);
    }

    @TargetApi(value = android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification(NotificationCompat.Builder builder) {
        Notification notification = null;
        // build() exists from Jelly Bean on, and older releases fall back to the deprecated
        // getNotification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        return notification;
    }

    private int getNotificationIconResId() {
        int iconResId = 0;
        Context context = getApplicationContext();
        String smallIcon = Settings.getNotificationIcon();
        if (smallIcon != null) {
            // With a null default type, getIdentifier only resolves names that include their type,
            // such as a type/name form. It returns 0 when nothing matches.
            iconResId = context.getResources().getIdentifier(smallIcon, null, context.getPackageName());
        }
        // Falls back to the application icon when no icon setting is given or it could not be
        // resolved.
        if (iconResId <= 0) {
            iconResId = getApplicationContext().getApplicationInfo().icon;
        }
        return iconResId;
    }

    /**
    * Starts an alarm which fires after the configured stopTimeout minutes.
    */
    private void startStopTimeout() {
        // Reset any running stop-timeout.
        cancelStopTimeout();

        // cancelStopTimeout has just cleared stopLocation, so it is refilled only when the
        // location manager has a last fix.
        Location lastLocation = adapter.getLocationManager().getLastLocation();
        if (lastLocation != null) {
            stopLocation = lastLocation;
            TSLog.d(LocationService$TSLog.decryptString("") + stopLocation);
        }
        BackgroundGeolocation.startTone(BackgroundGeolocation.TONE_STOP_TIMEOUT_START);
        stopTimeoutStart = System.currentTimeMillis();
        Calendar futureDate = Calendar.getInstance();
        futureDate.setTimeInMillis(stopTimeoutStart);
        // The timeout setting is taken as minutes. A stop-timeout of 5 started at time T fires at
        // T plus 5 minutes.
        futureDate.add(Calendar.MINUTE, (int) Settings.getStopTimeout());
        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(LocationService$TSLog.decryptString(""));
        // Request code 3 and FLAG_CANCEL_CURRENT replace any earlier stop-timeout PendingIntent.
        // The intent is delivered to LocationService.
        stopTimeoutIntent = PendingIntent.getService(this, 3, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(LocationService$TSLog.decryptString(""));
        // RTC_WAKEUP wakes the device when the alarm time arrives.
        alarmManager.set(AlarmManager.RTC_WAKEUP, futureDate.getTimeInMillis(), stopTimeoutIntent);
    }

    /**
    * Cancels any running stopTimeout alarm.
    */
    private void cancelStopTimeout() {
        // The alarm is cancelled only when a countdown is recorded and its PendingIntent exists.
        // The reset tone plays only while moving, meaning a pending drop to stationary was
        // aborted.
        if ((stopTimeoutStart > 0) && (stopTimeoutIntent != null)) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(StringCipher.decrypt(""));
            alarmManager.cancel(stopTimeoutIntent);
            TSLog.notice(StringCipher.decrypt(""));
            if (isMoving()) {
                BackgroundGeolocation.startTone(BackgroundGeolocation.TONE_STOP_TIMEOUT_RESET);
            }
        }
        // Both values are always cleared, so afterwards stopTimeoutStart == 0 means no countdown
        // is active.
        stopLocation = null;
        stopTimeoutStart = 0;
    }

    private void cancelHeartbeat() {
        // Returns without any work when no heartbeat was ever scheduled.
        if (heartbeatIntent == null) {
            return;
        }
        TSLog.notice(LocationService$TSLog.decryptString(""));
        AlarmManager alarmManager = (AlarmManager) getSystemService(LocationService$TSLog.decryptString(""));
        alarmManager.cancel(heartbeatIntent);
    }

    private void startHeartbeat(Integer seconds) {
        // Any existing heartbeat is cancelled first so only one repeating alarm stays active.
        cancelHeartbeat();
        TSLog.notice(LocationService$TSLog.decryptString("") + seconds + LocationService$TSLog.decryptString(""));
        Calendar futureDate = Calendar.getInstance();
        futureDate.setTimeInMillis(System.currentTimeMillis());
        futureDate.add(Calendar.SECOND, seconds);
        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(LocationService$TSLog.decryptString(""));
        heartbeatIntent = PendingIntent.getService(this, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(LocationService$TSLog.decryptString(""));
        // First fires after the given seconds, then repeats at that interval. For example, 60
        // seconds fires at now+60 s and then every 60,000 ms. Request code 2 keeps it apart from
        // the stop-timeout alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, futureDate.getTimeInMillis(), seconds*1000, heartbeatIntent);
    }


    /**
     * Runs on an EventBus background thread. Each block reacts only when its own setting is
     * reported as changed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(TSEvent.ConfigChange event) {
        if (Settings.changed(StringCipher.decrypt(""))) {
            boolean newValue = Settings.getForegroundService();
            if (newValue && !foreground) {
                startForegroundNotification();
            } else if (!newValue && foreground) {
                stopForegroundNotification();
            }
        }

        if (Settings.changed(StringCipher.decrypt(""))) {
            // If we're in stationary state and user adjusts heartbeatInterval, we need to re-configure our heartbeat timer.
            if (!Settings.getIsMoving()) {
                int heartbeatInterval = Settings.getHeartbeatInterval();
                if (heartbeatInterval > 0) {
                    startHeartbeat(heartbeatInterval);
                }
            }
        }

        if (Settings.changed(StringCipher.decrypt(""))) {
            // Update stopAfterElapsedMinutes date.
            int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
            if (stopAfterElapsedMinutes > 0) {
                long now = System.currentTimeMillis();
                // The deadline is measured from the moment of the change, not from when tracking
                // started.
                stopAfterDate = new Date(now + (stopAfterElapsedMinutes*60*1000));
            }
        }
    }

    /**
     * Runs when the stop-timeout alarm's event is posted, and moves the service to stationary.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStopTimeout(TSEvent.StopTimeout event) {
        TSLog.notice(LocationService$TSLog.decryptString(""));
        AlarmManager alarmManager = (AlarmManager) getSystemService(LocationService$TSLog.decryptString(""));
        alarmManager.cancel(stopTimeoutIntent);
        // Re-configure our state.
        stopTimeoutIntent = null;
        stopTimeoutStart = 0;
        stopLocation = null;
        changePace(false);
    }

    /**
     * Logs the package name, tells subscribers about the license failure, and stops the service.
     */
    private void handleLicenseFailure() {
        String packageName = getPackageName();
        TSLog.box(StringCipher.decrypt(""));
        TSLog.boxRow(packageName);
        TSLog.boxRow(StringCipher.decrypt(""));
        TSEvent.LicenseFailure event = new TSEvent.LicenseFailure(packageName);
        EventBus.getDefault().post(event);
        stopSelf();
    }

    private void updateActivityState() {

    }

    private boolean isMoving() {
        // A null movingState (not yet initialized) counts as stationary.
        return (movingState != null) ? movingState : false;
    }

    private void refreshActivityUpdates(final Bundle location) {
        TSLog.box(LocationService$TSLog.decryptString(""));
        updateActivityState();

        TSLog.unbox();

        adapter.requestActivityUpdates();

        if (Settings.getIsMoving()) {
        }
    }

    private void stopTracking(final Bundle activity) {
        TSLog.i(StringCipher.decrypt(""));
        // The stationary state is persisted before stopping, so the next start's
        // changePace(Settings.getIsMoving()) begins stationary.
        Settings.setIsMoving(false);
        stopSelf();
    }

    private void handleMotionChange(final Bundle location) {
        // Bundle.getBoolean returns false for a missing key, so a broadcast without it is handled
        // as stationary and stops the service.
        Boolean isMoving = location.getBoolean(StringCipher.decrypt(""));

        Bundle event = new Bundle();
        event.putString(StringCipher.decrypt(""), StringCipher.decrypt(""));
        event.putBoolean(StringCipher.decrypt(""), isMoving);
        event.putBoolean(StringCipher.decrypt(""), true);

        // Republishes the motion change as a Bundle on the default EventBus before acting on it.
        EventBus.getDefault().post(event);

        if (!isMoving) {
            TSLog.i(StringCipher.decrypt("") + location);
            stopTracking(location);
        } else {
            TSLog.i(StringCipher.decrypt("") + location);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLocationProviderChange(TSEvent.LocationProviderChange event) {
        // Location provider state has changed (user turned location-services on/off)
        if (event.isAnyEnabled()) {
            // Re-configure our location provider.
            TSLocationManager lm = adapter.getLocationManager();
            // The previous burst request is removed first so requests don't pile up each time a
            // provider is turned on.
            if (providerRequest != null) {
                lm.removeRequest(providerRequest);
            }
            providerRequest = lm.requestLocations(TimedLocationRequest.TYPE_BURST);
            // changePace still does nothing until start() has set ready.
            if (movingState == null) {
                // Initialize the motion state when it hasn't been set yet.
                changePace(Settings.getIsMoving());
            }
        }
    }

    @Subscribe(threadMode= ThreadMode.ASYNC)
    public void onActivityRecognitionResult(final ActivityRecognitionResult result) {
        // Ignores results while the settings are not valid.
        if (!Settings.isValid()) {
            return;
        }

        DetectedActivity activity = result.getMostProbableActivity();
        String activityName = ActivityRecognitionService.getActivityName(activity.getType());
        int confidence = activity.getConfidence();

        TSLog.notice(LocationService$TSLog.decryptString("") + activityName + LocationService$TSLog.decryptString("") + confidence + LocationService$TSLog.decryptString(""));

        // Compares against the result's own timestamp. Once past the deadline it clears the
        // deadline and stops the service.
        if ((stopAfterDate != null) && (new Date(result.getTime()).after(stopAfterDate))) {
            TSLog.i(LocationService$TSLog.decryptString(""));
            stopAfterDate = null;
            stopSelf();
            return;
        }

        // With stopOnTerminate set, a result that arrives after the main activity has gone ends
        // the service.
        if (!adapter.isMainActivityActive() && Settings.getStopOnTerminate()) {
            stopSelf();
            return;
        }

        boolean isMoving = isMoving();
        boolean isTriggerActivity = Settings.getTriggerActivities().contains(activity.getType());
        boolean beginMoving = false;
        boolean beginStationary = false;
        boolean forceChangePace = false;

        // A trigger activity while stationary begins moving. A non-trigger activity while moving
        // begins stationary. Every other combination leaves both flags false.
        if (!isMoving && isTriggerActivity) {
            // Transition into moving state.
            beginMoving = true;

        } else if (isMoving && !isTriggerActivity) {
            // Transition into stationary state.
            beginStationary = true;
        }

        // With stop-detection disabled, ignore stationary activities while moving.
        if (Settings.getDisableStopDetection() && isMoving && !isTriggerActivity) {
            // Returns before any countdown logic, so with stop detection disabled the service
            // stays moving.
            return;
        }

        long stopTimeout = Settings.getStopTimeout();

        // A stopTimeout of 5 while moving starts a 5-minute alarm on the first non-trigger result,
        // whatever its confidence, and returns. Later non-trigger results only log the elapsed
        // minutes.
        if (beginStationary && (stopTimeout > 0) && (stopTimeoutStart == 0)) {
            TSLog.notice(LocationService$TSLog.decryptString("") + stopTimeout + LocationService$TSLog.decryptString(""));
            startStopTimeout();
            return;
        } else if (!isTriggerActivity) {
            // Non-trigger results that arrive during a countdown must not reach cancelStopTimeout,
            // or they would restart the countdown.
            if (stopTimeoutStart > 0) {
                long elapsed = System.currentTimeMillis() - stopTimeoutStart;
                long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsed);
                TSLog.d(LocationService$TSLog.decryptString("")
                        + stopTimeout
                        + LocationService$TSLog.decryptString("")
                        + minutes);
                return;
            }
        }

        // This also resets a stopTimeout that was started.
        cancelStopTimeout();
        // Pace changes only when a transition was detected and the confidence reaches the
        // configured minimum. With stopTimeout 0, a confident non-trigger result while moving
        // switches to stationary at once.
        if (beginMoving || beginStationary || forceChangePace) {
            if (confidence >= Settings.getMinimumActivityRecognitionConfidence()) {
                changePace(isTriggerActivity);
            }
        }
    }

    private void changePace(Boolean moving) {
        changePace(moving, null);
    }
    /**
     * Synchronized because EventBus async handlers and alarm events can call it at the same time.
     * The optional task is passed on to the request callbacks.
     */
    private synchronized void changePace(Boolean moving, @Nullable final BackgroundGeolocation.ChangePaceTask task) {
        if (!ready || !Settings.isValid()) {
            return;
        }

        TSLog.i(StringCipher.decrypt("") + moving + StringCipher.decrypt("") + movingState);

        TSLocationManager lm = adapter.getLocationManager();
        // The pace request is dropped only when the pace changes, while the activity request is
        // always replaced.
        if (paceRequest != null && moving != movingState) {
            lm.removeRequest(paceRequest);
        }
        if (activityRequest != null) {
            lm.removeRequest(activityRequest);
        }
        // When already at the requested pace, only a config-type request with an
        // ActivityUpdateCallback is created, and the heartbeat, timeout and pace request stay as
        // they are.
        if (moving == movingState) {
            // Already in the requested pace: only renew the request, without changing pace.
            activityRequest = lm.createRequest(TimedLocationRequest.TYPE_CONFIG, new ActivityUpdateCallback(this, task));
            return;
        }
        // On a real change, all location requests and any stop-timeout are cleared before the new
        // pace is set up.
        lm.stopAll();
        cancelStopTimeout();

        if (moving) {
            cancelHeartbeat();
        } else if ((movingState != null) && (Settings.getHeartbeatInterval() > 0) && Settings.isLocationTrackingMode()) {
            // Start our heartbeat timer when we switch from moving->stationary, not when initializing in stationary state.
            startHeartbeat(Settings.getHeartbeatInterval());
        }

        // The new state is stored in memory and persisted before the new request is created, so
        // the callback sees the updated pace.
        movingState = moving;
        Settings.setIsMoving(moving);

        paceRequest = lm.createRequest(new PaceUpdateCallback(this, task));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        changePace(task.isMoving(), task);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Uses EventBus's default posting thread. Only the two alarms are cancelled, and tracking
     * state is left as it is.
     */
    @Subscribe public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed activityDestroyed) {
        TSLog.box(LocationService$TSLog.decryptString(""));
        cancelStopTimeout();
        cancelHeartbeat();
    }

	/**
	 * Handle destruction of the service
	 */
    @Override
    public void onDestroy()
    {
        TSLog.box(StringCipher.decrypt(""));

        // Drops any queued callbacks before cleanup so none run after the service is torn down.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        cleanup();

        super.onDestroy();
    }

    private void cleanup() {
        // Cleared first so isRunning turns false before the rest of the teardown.
        instance = null;

        destroyed = true;

        // Only unregister from EventBus if a listener is registered to prevent errors
        EventBus bus = EventBus.getDefault();
        // Uses the same lock as the registration in onStartCommand, and unregistering only when
        // registered keeps EventBus from throwing.
        synchronized(bus) {
            if (bus.isRegistered(this)) {
                bus.unregister(this);
            }
        }

        adapter.onDestroyService();

        cancelStopTimeout();
        cancelHeartbeat();

        // The receiver exists only if start() ran, so a service that stopped on license failure
        // skips this step.
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
        }
        // The adapter is cleared last, after onDestroyService has been called on it.
        adapter = null;
    }

    // Hands the motion-change broadcast to the service.
    static class ServiceReceiver extends BroadcastReceiver {
        /**
         * Holds a direct reference to the service because the class is a static nested class.
         */
        final BackgroundGeolocationService service;

        ServiceReceiver(BackgroundGeolocationService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without extras are ignored, and any other intent is passed to
            // handleMotionChange.
            if (intent.getExtras() != null) {
                service.handleMotionChange(intent.getExtras());
            }
        }
    }

    /**
     * Carries a Location together with the service instance it was created with.
     */
    public static class HeartbeatEvent {
        final BackgroundGeolocationService service;
        public Location location;
        public HeartbeatEvent (BackgroundGeolocationService service, Location location) {
            this.service = service;
            this.location = location;
        }
    }
}
