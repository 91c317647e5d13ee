/*
 * Tests Settings, the static store of the configuration and runtime flags. Each test first loads
 * Settings for the application. The tests check that configure gives its values back as state
 * while keeping the enabled flag, and that update marks only the keys whose value differs. They
 * also check that values written by configure and setIsMoving come back after the in-memory map is
 * cleared and reloaded.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void load() {
        Settings.load(RuntimeEnvironment.getApplication());
    }

    @Test
    public void configureGivesItsValuesBackAsState() throws Exception {
        Settings.setEnabled(true);
        Settings.configure(new JSONObject("{\"url\":\"http://localhost/locations\",\"stopTimeout\":3,\"params\":{\"device\":\"a\"}}"));

        JSONObject state = Settings.getState();
        assertEquals("http://localhost/locations", state.getString("url"));
        assertEquals(3, state.getInt("stopTimeout"));
        assertEquals("a", state.getJSONObject("params").getString("device"));
        assertTrue("the enabled flag outlives a new configuration", state.getBoolean("enabled"));
        assertFalse(state.getBoolean("isMoving"));
        assertTrue(Settings.isValid());
    }

    @Test
    public void updateReportsOnlyTheKeysItChanged() throws Exception {
        Settings.configure(new JSONObject("{\"stopTimeout\":3,\"debug\":false}"));
        // stopTimeout repeats 3 and so is unchanged, while debug flips and heartbeatInterval is
        // new, so both of those count as changed.
        Settings.update(new JSONObject("{\"stopTimeout\":3,\"debug\":true,\"heartbeatInterval\":30}"));

        assertFalse(Settings.changed("stopTimeout"));
        assertTrue(Settings.changed("debug"));
        assertTrue(Settings.changed("heartbeatInterval"));
        assertEquals(30, Settings.getHeartbeatInterval());
    }

    @Test
    public void valuesSurviveAReloadFromStorage() throws Exception {
        Settings.configure(new JSONObject("{\"method\":\"put\",\"schedule\":[\"2-6 09:00-17:00\"]}"));
        Settings.setIsMoving(true);
        // Empties the in-memory values, so the load that follows must read them back from storage.
        Settings.values.clear();

        Settings.load(RuntimeEnvironment.getApplication());
        // The lower-case put maps to Volley's PUT constant.
        assertEquals(Request.Method.PUT, Settings.getHttpMethod());
        assertEquals("2-6 09:00-17:00", Settings.getSchedule().getString(0));
        assertTrue(Settings.getIsMoving());
        assertTrue(Settings.isValid());
    }

    @Test
    public void theLicenceCheckRefuses() {
        // The licence check answers false for the test application's own package name.
        assertFalse(Settings.activityIsLoaded(RuntimeEnvironment.getApplication().getPackageName()));
    }
}
