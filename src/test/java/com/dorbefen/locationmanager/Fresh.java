/*
 * Gives each Robolectric test a clean start. reset nulls the static singleton fields of the event
 * bus, the adapter, the service, the sync manager and the geofence manager by reflection, then
 * calls Settings.load with the current application, so a later getInstance builds new objects
 * instead of reusing ones wired to an earlier test. geolocation() resets before it builds the
 * adapter. Answer records a callback's outcome and lets a test block until that outcome arrives.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.SyncManager;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Test support: the singletons of an earlier test dropped, and a TSCallback that can be awaited. */
public final class Fresh {
    public static void reset() {
        // EventBus.getDefault builds a new instance when this field is null, so subscribers
        // registered by an earlier test are dropped along with the old bus.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(BackgroundGeolocation.class, "instance", null);
        ReflectionHelpers.setStaticField(BackgroundGeolocationService.class, "instance", null);
        ReflectionHelpers.setStaticField(SyncManager.class, "instance", null);
        ReflectionHelpers.setStaticField(GeofenceManager.class, "instance", null);
        Settings.load(RuntimeEnvironment.getApplication());
    }

    public static BackgroundGeolocation geolocation() {
        reset();
        return BackgroundGeolocation.getInstance(RuntimeEnvironment.getApplication(), new Intent());
    }

    public static class Answer implements TSCallback {
        /**
         * The latch counts once, so whichever of success or error comes first releases await; a
         * later call still writes its field but does not touch the latch.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * These fields are volatile because the callback is often answered on another thread than
         * the one that reads them after await.
         */
        public volatile Object success;
        public volatile Object error;
        public volatile boolean failed;

        @Override
        public void success(Object result) {
            success = result;
            done.countDown();
        }

        @Override
        public void error(Object error) {
            this.error = error;
            failed = true;
            done.countDown();
        }

        public Answer await() throws InterruptedException {
            // The test fails after 10 seconds with no answer instead of hanging, and the method
            // returns this so a test can read the recorded fields in the same expression.
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }
}
