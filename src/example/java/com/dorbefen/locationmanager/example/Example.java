/*
 * Drives the library the way a host app would, inside an Android simulated by Robolectric, and
 * prints every callback answer instead of asserting on it. main runs the single test through
 * JUnitCore. hostApp calls the BackgroundGeolocation methods in order, and a Printed callback for
 * each call waits for that call's answer before the next call starts. The library queues its work
 * on one worker thread, so these waits and the short sleeps keep the printed lines in call order.
 * The service start is driven by hand, because the simulated Android only records started services
 * and does not run them.
 */
package com.dorbefen.locationmanager.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * What a host app does with the library, run in an Android made by Robolectric. Prints each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static void main(String[] args) {
        // Set before the runner starts, so Robolectric loads the plain Android jars and not its
        // preinstrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        JUnitCore junit = new JUnitCore();
        junit.addListener(new TextListener(System.out));
        // The exit code reports the run: 0 when the test passed, 1 when it failed or threw.
        System.exit(junit.run(Example.class).wasSuccessful() ? 0 : 1);
    }

    /** Prints what the callback is answered, or that none came. */
    static class Printed implements TSCallback {
        private final String step;
        /**
         * Only the first answer counts down the latch; a second answer still prints but changes
         * nothing.
         */
        private final CountDownLatch done = new CountDownLatch(1);

        Printed(String step) {
            this.step = step;
        }

        public void success(Object result) {
            System.out.println(step + ": success " + result);
            done.countDown();
        }

        public void error(Object error) {
            System.out.println(step + ": error '" + error + "'");
            done.countDown();
        }

        void await() throws InterruptedException {
            // Waits at most 3 seconds. A missing answer is printed, not thrown, so the remaining
            // steps still run.
            if (!done.await(3, TimeUnit.SECONDS)) {
                System.out.println(step + ": no answer");
            }
        }
    }

    @Test
    public void hostApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getInstance keeps the first instance it makes, so a later call with other arguments gets
        // this same object. The non-null Intent sets hasLaunchLocation.
        BackgroundGeolocation geolocation = BackgroundGeolocation.getInstance(app, new Intent());

        Printed configure = new Printed("configure");
        // The answer comes only after the task runs on the library's single worker thread; await
        // blocks until then.
        geolocation.configure(new JSONObject("{\"url\":\"http://localhost:8080/locations\",\"stopTimeout\":3}"), configure);
        configure.await();

        Printed setConfig = new Printed("setConfig");
        geolocation.setConfig(new JSONObject("{\"stopTimeout\":10}"), setConfig);
        setConfig.await();

        Printed start = new Printed("start");
        geolocation.start(start);
        // Gives the worker thread time to run the start task, so the service intent has been
        // requested before it is read back below.
        Thread.sleep(500);
        // Android would now start the service that start() asked for.
        Intent service = shadowOf(app).getNextStartedService();
        // create() runs onCreate, and startCommand(0, 1) runs onStartCommand with flags 0 and
        // start id 1. start's callback is held in pendingStart until onStarted answers it.
        Robolectric.buildService(BackgroundGeolocationService.class, service).create().startCommand(0, 1);
        start.await();

        geolocation.stop();
        Thread.sleep(500);
        // stop() takes no callback, so this only checks whether a stop of the service was
        // recorded; null is printed when none was.
        System.out.println("stop: service stopped " + shadowOf(app).getNextStoppedService());

        Printed locations = new Printed("getLocations");
        geolocation.getLocations(locations);
        locations.await();

        Printed geofence = new Printed("addGeofence");
        geolocation.addGeofence(new JSONObject("{\"identifier\":\"home\",\"radius\":200,\"latitude\":52.5,\"longitude\":13.4}"), geofence);
        geofence.await();

        Printed geofences = new Printed("addGeofences");
        geolocation.addGeofences(new JSONArray("[{\"identifier\":\"work\",\"radius\":100,\"latitude\":52.4,\"longitude\":13.3}]"), geofences);
        geofences.await();

        // startTone is static but queued on the same worker thread, so the sleep lets the tone
        // play before the shadow's count is read.
        BackgroundGeolocation.startTone(BackgroundGeolocation.TONE_STOP_TIMEOUT_START);
        Thread.sleep(500);
        System.out.println("startTone: played " + ShadowToneGenerator.getPlayedTones().size() + " tone(s)");
    }
}
