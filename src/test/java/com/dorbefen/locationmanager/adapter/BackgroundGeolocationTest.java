/*
 * Checks the adapter's public calls against Robolectric's shadow application: what it answers
 * through TSCallback, which service intents it starts or stops, and which Settings flags it leaves
 * behind. drain queues a setConfig with no changes and waits for its answer. This is how a test
 * knows that every earlier task has run before it reads the started services or the played tones.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.Fresh;
import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackgroundGeolocation geolocation;

    @Before
    public void setUp() {
        geolocation = Fresh.geolocation();
    }

    // Runs after every task given before it on the one background thread.
    private void drain() throws Exception {
        Fresh.Answer answer = new Fresh.Answer();
        geolocation.setConfig(new JSONObject(), answer);
        answer.await();
    }

    private Intent startedService() throws Exception {
        // Without the drain, the service request from start may not be recorded yet, and
        // getNextStartedService could return null.
        drain();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void configureAnswersTheState() throws Exception {
        Fresh.Answer answer = new Fresh.Answer();
        // The URL comes back in the state answer, and enabled stays false because configure alone
        // does not start tracking.
        geolocation.configure(new JSONObject("{\"url\":\"http://localhost/locations\"}"), answer);

        JSONObject state = (JSONObject) answer.await().success;
        assertEquals("http://localhost/locations", state.getString("url"));
        assertFalse(state.getBoolean("enabled"));
    }

    @Test
    public void startAnswersTheLicenceFailure() throws Exception {
        Fresh.Answer answer = new Fresh.Answer();
        geolocation.start(answer);
        Intent intent = startedService();
        assertEquals(BackgroundGeolocationService.class.getName(), intent.getComponent().getClassName());

        // Creates the service with the adapter's own intent and delivers one start command with
        // startId 1. The test expects the service to answer the start callback with the package
        // name as the error and to leave enabled false.
        Robolectric.buildService(BackgroundGeolocationService.class, intent).create().startCommand(0, 1);

        assertTrue(answer.await().failed);
        assertEquals(app.getPackageName(), answer.error);
        assertFalse(Settings.getEnabled());
    }

    @Test
    public void stopClearsTheServiceIntentAndTheEnabledFlag() throws Exception {
        geolocation.start(new Fresh.Answer());
        Intent intent = startedService();
        // Enabled is set by hand so the test can see stop clear it.
        Settings.setEnabled(true);

        geolocation.stop();
        // stop also runs on the background thread, so the test drains before it reads the cleared
        // fields and the stopped service.
        drain();
        assertNull(geolocation.serviceIntent);
        assertNull(geolocation.pendingStart);
        assertFalse(Settings.getEnabled());
        // The intent that was stopped must equal the one that start sent.
        assertEquals(intent, shadowOf(app).getNextStoppedService());
    }

    @Test
    public void aTonePlays() throws Exception {
        BackgroundGeolocation.startTone(BackgroundGeolocation.TONE_STOP_TIMEOUT_START);
        drain();
        // Robolectric's ToneGenerator shadow records what was played, and the first entry holds
        // the requested tone type.
        assertEquals(BackgroundGeolocation.TONE_STOP_TIMEOUT_START, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void geofencesMissingTheirFieldsAreRefused() throws Exception {
        Fresh.Answer one = new Fresh.Answer();
        // A geofence with only a name lacks the fields the test expects to be required, so both
        // the single call and the batch call fail; the batch error is the manager's stored error
        // message.
        geolocation.addGeofence(new JSONObject("{\"name\":\"home\"}"), one);
        assertTrue(one.await().failed);

        Fresh.Answer many = new Fresh.Answer();
        geolocation.addGeofences(new JSONArray("[{\"name\":\"home\"}]"), many);
        assertTrue(many.await().failed);
        assertEquals(geolocation.geofenceManager.getErrorMessage(), many.error);
    }
}
