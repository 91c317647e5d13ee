/*
 * Holds the single library instance that a host app talks to, and turns each public call into
 * either a task on one shared worker thread or an event on the default EventBus. The constructor
 * loads Settings, builds the Google Play services client and sets up the sync, geofence and
 * location managers before it connects. start keeps its callback in pendingStart until the bus
 * delivers TSEvent.Started or LicenseFailure. Locations reported through onLocationChange are
 * queued for storage on the same thread, and because that thread is single, tasks run in the order
 * they were submitted.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import com.dorbefen.locationmanager.ActivityRecognitionService;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.data.sqlite.SqliteLocationDao;
import com.dorbefen.locationmanager.event.TSEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.SyncManager;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.scheduler.ScheduleService;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The entry point of a host app: {@link #getInstance(Context, Intent)}, then its methods. Each runs its task on one
 * background thread and answers its {@link TSCallback}.
 */
public class BackgroundGeolocation implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Tone types for startTone, taken directly from ToneGenerator.
     */
    public static final int TONE_STOP_TIMEOUT_START = ToneGenerator.TONE_PROP_BEEP;
    public static final int TONE_STOP_TIMEOUT_RESET = ToneGenerator.TONE_PROP_BEEP2;
    /**
     * Milliseconds between the activity recognition updates that requestActivityUpdates asks for:
     * 10000 ms is 10 seconds.
     */
    private static final long ACTIVITY_UPDATE_INTERVAL = 10000;

    private static BackgroundGeolocation instance;
    private static SqliteLocationDao locationDAO;
    static ToneGenerator toneGenerator;
    /**
     * One thread serves every task of every instance. A configure followed by setConfig therefore
     * always runs in that order, and a slow task delays all later ones, tones included.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    final Context context;
    final SyncManager syncManager;
    final SyncManager forwarder;
    final GeofenceManager geofenceManager;
    final TSLocationManager tracker;
    private final GoogleApiClient googleApiClient;
    Intent serviceIntent;
    Intent launchIntent;
    /**
     * True whenever the first getInstance call was given a non-null Intent.
     */
    boolean hasLaunchLocation;
    /**
     * Set by start and cleared by onStarted or onLicenseFailure once one of them answers it. A
     * second start before that answer replaces the first callback, so only the last one is
     * answered here.
     */
    TSCallback pendingStart;
    /**
     * Starts true. Only onActivityDestroy changes it, and nothing here sets it back.
     */
    private boolean mainActivityActive = true;

    /**
     * Only the first call's context and intent count; later calls return the same instance and
     * ignore both arguments. The application context is kept, so no activity is held by the
     * singleton.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext(), intent);
        }
        return instance;
    }

    private BackgroundGeolocation(Context context, Intent intent) {
        this.context = context;
        this.launchIntent = intent;
        this.hasLaunchLocation = (intent != null);
        // Loaded before any manager is built, so the managers can read the stored settings.
        Settings.load(context);
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        syncManager = SyncManager.getInstance(context);
        // The same object as syncManager, not a second manager.
        forwarder = syncManager;
        geofenceManager = GeofenceManager.getInstance(context, googleApiClient);
        tracker = new TSLocationManager(this, context, googleApiClient);
        // Registered so that onStarted and onLicenseFailure receive their events.
        EventBus.getDefault().register(this);
        // The connection is requested only after every field is set and this instance is
        // subscribed, so the event that onConnected posts has listeners ready.
        googleApiClient.connect();
    }

    /**
     * Database access is created lazily on the application context and shared; synchronized so two
     * threads cannot create two.
     */
    public static synchronized SqliteLocationDao getLocationDAO(Context context) {
        if (locationDAO == null) {
            locationDAO = new SqliteLocationDao(context.getApplicationContext());
        }
        return locationDAO;
    }

    static synchronized ToneGenerator getToneGenerator() {
        if (toneGenerator == null) {
            // Created on first use, at maximum volume on the notification stream, then reused.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        return toneGenerator;
    }

    /**
     * Static, yet it still goes through the shared executor, so a tone waits behind any task
     * already queued.
     */
    public static void startTone(int toneType) {
        executor.execute(new PlayToneTask(toneType));
    }

    public void configure(JSONObject config, TSCallback callback) {
        executor.execute(new ConfigureTask(this, config, callback));
    }

    public void setConfig(JSONObject config, TSCallback callback) {
        executor.execute(new UpdateConfigTask(this, config, callback));
    }

    /**
     * Asks the service to start; the callback is answered once it has started, or refused.
     */
    public void start(TSCallback callback) {
        // Stored before the task is queued, so a Started event that arrives early still finds the
        // callback.
        pendingStart = callback;
        executor.execute(new StartTrackingTask(this, callback));
    }

    public void stop() {
        executor.execute(new StopTrackingTask(this));
    }

    public void startOnBoot() {
        // With no callback, onStarted only queues provider initialisation.
        start(null);
    }

    public void startSchedule() {
        // Runs on the calling thread: the flag is saved at once and ScheduleService is started
        // with no callback.
        Settings.setSchedulerEnabled(true);
        context.startService(new Intent(context, ScheduleService.class));
    }

    /** The stored locations, as a JSONArray. */
    public void getLocations(TSCallback callback) {
        executor.execute(new LocationQueryTask(this, callback));
    }

    /** The stored location records. */
    public void getRecords(TSCallback callback) {
        executor.execute(new FetchLocationsTask(this, callback));
    }

    public void clearDatabase(TSCallback callback) {
        executor.execute(new ClearLocationsTask(this, callback));
    }

    public void destroyLocation(String uuid, TSCallback callback) {
        executor.execute(new DestroyLocationTask(this, uuid, callback));
    }

    public void destroyLocations(TSCallback callback) {
        executor.execute(new DestroyLocationTask(this, callback));
    }

    public void insertLocation(JSONObject params, String successMessage, TSCallback callback) {
        executor.execute(new InsertLocationTask(this, params, successMessage, callback));
    }

    public void sync() {
        // Runs on the calling thread, unlike sync(callback), which waits its turn on the worker
        // thread.
        syncManager.sync();
    }

    public void sync(TSCallback callback) {
        executor.execute(() -> syncManager.syncWithCallback(callback));
    }

    public void forward(JSONObject json, TSCallback callback) {
        executor.execute(new ForwardTask(this, json, callback));
    }

    public void addGeofence(JSONObject config, TSCallback callback) {
        executor.execute(new GeofenceAddTask(this, config, callback));
    }

    public void addGeofences(JSONArray geofences, TSCallback callback) {
        executor.execute(new AddGeofencesTask(this, geofences, callback));
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        // Goes over the EventBus, not the executor, so it is not ordered with queued tasks; the
        // subscriber to ChangePaceTask answers the callback.
        EventBus.getDefault().post(new ChangePaceTask(isMoving, callback));
    }

    public void getCurrentPosition(TSCallback callback) {
        executor.execute(() -> {
            try {
                // On success nothing is answered here; TSLocationManager answers the callback when
                // the request completes or times out.
                tracker.createRequest(callback);
            } catch (IllegalStateException e) {
                callback.error(e.getMessage());
            }
        });
    }

    /** The host calls this when its activity is destroyed. */
    public void onActivityDestroy() {
        // Cleared before the event is posted, so subscribers already see the activity as gone.
        mainActivityActive = false;
        EventBus.getDefault().post(new ActivityDestroyed());
    }

    public void onLocationChange(TSLocation location) {
        // Only the JSON is passed on, and storing happens on the worker thread after any earlier
        // tasks.
        executor.execute(new PersistLocationTask(this, location.json));
    }

    public void reconfigure() {
        // Does nothing unless the service is running; otherwise the tracker re-posts the stored
        // pace.
        if (BackgroundGeolocationService.isRunning()) {
            tracker.resume();
        }
    }

    public void requestActivityUpdates() {
        Intent intent = new Intent(context, ActivityRecognitionService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call, so
        // repeated requests replace the earlier one instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, ACTIVITY_UPDATE_INTERVAL, pendingIntent);
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public GeofenceManager getGeofenceService() {
        return geofenceManager;
    }

    public TSLocationManager getLocationManager() {
        return tracker;
    }

    public boolean isMainActivityActive() {
        return mainActivityActive;
    }

    public void onDestroyService() {
        // Ends and drops every live location request.
        tracker.stopAll();
    }

    @Subscribe
    public void onStarted(TSEvent.Started event) {
        // Answered with the full state from Settings.getState, then cleared so a later Started
        // event cannot answer it again.
        if (pendingStart != null) {
            pendingStart.success(Settings.getState());
            pendingStart = null;
        }
        // Queued whether or not a start was pending, so every Started event initialises the
        // providers again.
        executor.execute(new ProviderInitTask(this));
    }

    @Subscribe
    public void onLicenseFailure(TSEvent.LicenseFailure event) {
        // The refusal message goes to the pending start, which is then cleared so it is answered
        // only once.
        if (pendingStart != null) {
            pendingStart.error(event.message);
            pendingStart = null;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        EventBus.getDefault().post(new TSEvent.GooglePlayServicesConnected());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; nothing here reconnects.
        TSLog.w("Google Play services connection suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        TSLog.w("Google Play services connection failed: " + result);
    }

    /** Posted for the service to change pace; its callback is answered once the pace is set. */
    public static class ChangePaceTask {
        /**
         * The pace to apply. The callback may be null, as it is when TSLocationManager.resume
         * posts a task.
         */
        private final boolean moving;
        public final TSCallback callback;

        public ChangePaceTask(boolean moving, TSCallback callback) {
            this.moving = moving;
            this.callback = callback;
        }

        public boolean isMoving() {
            return moving;
        }
    }

    /** Posted when the host's activity is gone. */
    public static class ActivityDestroyed {
    }
}
