/*
 * Tests how TSLocationManager answers a TimedLocationRequest from fixes posted on the bus. Each
 * test adds a new request, bound to an Answer, to the manager of a fresh adapter, and each fix is
 * a LocationEvent carrying that request's id. The tests expect three rules. After three fixes the
 * request is answered with the most accurate one. A timeout answers the best fix so far, or
 * ERROR_TIMEOUT when there is none. A finished request ignores later fixes.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.Fresh;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.TSEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLocationManagerTest {
    /**
     * Collects the location errors and provider changes posted on the bus.
     */
    public static class Posted {
        final List<TSEvent.LocationError> errors = new CopyOnWriteArrayList<>();
        final List<TSEvent.LocationProviderChange> providers = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onProvider(TSEvent.LocationProviderChange change) {
            providers.add(change);
        }

        @Subscribe
        public void onError(TSEvent.LocationError error) {
            errors.add(error);
        }
    }

    private BackgroundGeolocation geolocation;
    private TSLocationManager manager;
    private Fresh.Answer answer;
    private TimedLocationRequest request;

    @Before
    public void setUp() {
        geolocation = Fresh.geolocation();
        manager = geolocation.getLocationManager();
        answer = new Fresh.Answer();
        // The value that add returns is kept so that fixes can carry its requestId.
        request = manager.add(new TimedLocationRequest(RuntimeEnvironment.getApplication(), geolocation.getGoogleApiClient(), answer));
    }

    // A fix as LocationService hands it on: with its extras.
    private LocationEvent fix(TimedLocationRequest request, float accuracy) {
        Location location = new Location("fused");
        location.setAccuracy(accuracy);
        location.setExtras(new Bundle());
        return new LocationEvent(request.requestId, location);
    }

    @Test
    public void aRequestWithEnoughFixesIsAnsweredWithTheBestOne() throws Exception {
        // Fixes with accuracies of 80 and then 40 arrive, and after two fixes the request is still
        // open.
        EventBus.getDefault().post(fix(request, 80));
        EventBus.getDefault().post(fix(request, 40));
        assertNull("two of three fixes", answer.success);

        LocationEvent last = fix(request, 60);
        // The third fix, at accuracy 60, closes the request. The answer is the 40 m fix, the
        // lowest accuracy value, while the last location is the latest fix rather than the best
        // one.
        EventBus.getDefault().post(last);
        assertEquals(40f, ((Location) answer.await().success).getAccuracy(), 0f);
        assertSame(last.location, manager.getLastLocation());

        // A 10 m fix that arrives after the answer does not replace the last location.
        EventBus.getDefault().post(fix(request, 10));
        assertSame("a finished request takes no more fixes", last.location, manager.getLastLocation());
    }

    @Test
    public void aTimedOutRequestAnswersAnErrorAndPostsIt() throws Exception {
        Posted posted = new Posted();
        EventBus.getDefault().register(posted);

        // Runs the timeout at once instead of waiting for it to be scheduled; with no fixes it
        // answers ERROR_TIMEOUT and posts a LocationError with the same code.
        new TimeoutRunnable(request).run();

        assertTrue(answer.await().failed);
        assertEquals(TSLocationManager.ERROR_TIMEOUT, answer.error);
        assertEquals(TSLocationManager.ERROR_TIMEOUT, posted.errors.get(0).code);
    }

    @Test
    public void aRequestThatTimesOutWithFixesIsAnsweredWithTheBestOne() throws Exception {
        EventBus.getDefault().post(fix(request, 70));
        EventBus.getDefault().post(fix(request, 50));

        // Two fixes, at 70 and 50, are fewer than the request waits for, so the timeout answers
        // with the better one, 50.
        new TimeoutRunnable(request).run();

        assertEquals(50f, ((Location) answer.await().success).getAccuracy(), 0f);
    }

    @Test
    public void initProvidersPostsTheProviderState() {
        Posted posted = new Posted();
        EventBus.getDefault().register(posted);

        // A single call posts exactly one LocationProviderChange.
        manager.initProviders();

        assertEquals(1, posted.providers.size());
    }
}
