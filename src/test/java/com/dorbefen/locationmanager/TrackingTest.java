/*
 * Drives the tracking services through their handlers without Play services connected, and watches
 * what they post on the default EventBus. Each test starts from Fresh.geolocation and registers
 * Posted, so only events from that test are seen. The intents are built with the extra keys that
 * Play services results are read from. Tests that reach Play services catch the
 * IllegalStateException thrown by the unconnected client, then check what was done before that
 * point.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.TSEvent;
import com.dorbefen.locationmanager.location.LocationEvent;
import com.dorbefen.locationmanager.location.TimedLocationRequest;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Collects activity results, motion changes and bundles in the order they are posted; the list
     * is a CopyOnWriteArrayList because posts can come from another thread.
     */
    public static class Posted {
        final List<Object> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onActivity(ActivityRecognitionResult result) {
            events.add(result);
        }

        @Subscribe
        public void onMotionChange(TSEvent.MotionChange event) {
            events.add(event);
        }

        @Subscribe
        public void onBundle(Bundle event) {
            events.add(event);
        }
    }

    private BackgroundGeolocation geolocation;
    private final Posted posted = new Posted();

    @Before
    public void setUp() {
        geolocation = Fresh.geolocation();
        EventBus.getDefault().register(posted);
    }

    /**
     * Builds a fused fix with only the latitude and a 12 m accuracy set, so tests can tell fixes
     * apart by latitude.
     */
    private static Location location(double latitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setAccuracy(12);
        return location;
    }

    /**
     * Wraps one detected activity at confidence 90, with both times set to 1000 ms, under the
     * extra key that ActivityRecognitionResult is read from.
     */
    private static Intent activity(int type) {
        return new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(type, 90), 1000L, 1000L));
    }

    @Test
    public void aMovingLocationResultReachesTheTracker() throws Exception {
        // An empty configuration leaves every setting at its default before the location arrives.
        Settings.configure(new JSONObject());
        Location location = location(48.1);
        Intent intent = new Intent("").putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(location)));

        // Calling onHandleIntent directly handles the result on the test thread, so the assertions
        // need no wait.
        Robolectric.buildIntentService(LocationService.class).create().get().onHandleIntent(intent);

        // The same Location object reaches the location manager, and the handler has added extras
        // to it along the way.
        assertSame(location, geolocation.getLocationManager().getLastLocation());
        assertTrue("extras added", location.getExtras().size() > 0);
    }

    @Test
    public void onlyKnownActivitiesArePosted() {
        ActivityRecognitionService service = Robolectric.buildIntentService(ActivityRecognitionService.class).create().get();
        // An UNKNOWN activity is dropped before posting, so WALKING then becomes the first and
        // only event posted.
        service.onHandleIntent(activity(DetectedActivity.UNKNOWN));
        assertTrue(posted.events.isEmpty());

        service.onHandleIntent(activity(DetectedActivity.WALKING));
        assertEquals(DetectedActivity.WALKING, ((ActivityRecognitionResult) posted.events.get(0)).getMostProbableActivity().getType());
    }

    @Test
    public void thePaceLocationBecomesTheMotionChangeAndAnswersTheTask() throws Exception {
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).get();
        // The adapter and moving state are wired by hand because the service is built but not
        // created, so its own setup never runs.
        service.adapter = geolocation;
        service.movingState = true;
        Fresh.Answer answer = new Fresh.Answer();
        Location location = location(52.5);

        // Calls the callback as an arriving fix would; the test expects a MotionChange with
        // isMoving true, the same Location and its JSON, and the ChangePaceTask's callback
        // answered with that JSON.
        new PaceUpdateCallback(service, new BackgroundGeolocation.ChangePaceTask(true, answer)).success(location);

        TSEvent.MotionChange change = (TSEvent.MotionChange) posted.events.get(0);
        assertTrue(change.isMoving);
        assertSame(location, change.location);
        assertEquals(52.5, change.json.getDouble("latitude"), 0);
        assertEquals(52.5, ((JSONObject) answer.await().success).getDouble("latitude"), 0);
    }

    @Test
    public void aStationaryBroadcastStopsTracking() {
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).get();
        Settings.setIsMoving(true);

        // A broadcast carrying an empty Bundle is reposted as that Bundle and clears the moving
        // flag that was set just before.
        new BackgroundGeolocationService.ServiceReceiver(service).onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtras(new Bundle()));

        assertTrue(posted.events.get(0) instanceof Bundle);
        assertFalse(Settings.getIsMoving());
    }

    @Test
    public void aChangeToTheSamePaceKeepsThePaceRequestGoing() throws Exception {
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).get();
        service.adapter = geolocation;
        service.movingState = true;
        Settings.configure(new JSONObject());
        // Setting this field makes onChangePaceTask act as it would on a service that has finished
        // starting.
        ReflectionHelpers.setField(service, "ready", true);
        Fresh.Answer answer = new Fresh.Answer();
        TimedLocationRequest pace = new TimedLocationRequest(RuntimeEnvironment.getApplication(), geolocation.getGoogleApiClient(),
                new PaceUpdateCallback(service, new BackgroundGeolocation.ChangePaceTask(true, answer)));
        // Registers the pace request with the location manager, as the service does, so a
        // LocationEvent with its requestId is routed to it.
        ReflectionHelpers.callInstanceMethod(geolocation.getLocationManager(), "add", ClassParameter.from(TimedLocationRequest.class, pace));
        ReflectionHelpers.setField(service, "paceRequest", pace);

        try {
            // Asks for the same pace as the running request; the test expects the earlier request
            // to still answer, even though the renewed request throws when it reaches Play
            // services.
            service.onChangePaceTask(new BackgroundGeolocation.ChangePaceTask(true, null));
        } catch (IllegalStateException googleApiClientNotConnected) {
            // the renewed request stops where Play services is asked
        }
        // The fix is posted after the pace change, with the old request's id, and it still reaches
        // the first task's answer.
        EventBus.getDefault().post(new LocationEvent(pace.requestId, location(52.5)));

        assertEquals(52.5, ((JSONObject) answer.await().success).getDouble("latitude"), 0);
    }

    @Test
    public void aSecondStartRegistersNoSecondReceiver() {
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).get();
        service.adapter = geolocation;
        // Sends two connect events in a row, and each throws once activity updates are requested;
        // the single receiver asserted below must have been registered before that point.
        for (int i = 0; i < 2; i++) {
            try {
                service.onGooglePlayServicesConnected(new TSEvent.GooglePlayServicesConnected());
            } catch (IllegalStateException googleApiClientNotConnected) {
                // activity updates stop where Play services is asked
            }
        }
        // Counts only the ServiceReceiver registrations on the application, so a count of one
        // means the second connect did not register the receiver again.
        long receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof BackgroundGeolocationService.ServiceReceiver).count();
        assertEquals(1, receivers);
    }
}
