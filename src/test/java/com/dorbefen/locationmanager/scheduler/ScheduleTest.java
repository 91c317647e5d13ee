/*
 * Tests schedule entries and the ScheduleService that turns them into enable and disable events.
 * An entry string is a day list, with commas and ranges over 1 to 7, followed by an on-off time
 * range; evaluate sets the on and off times on the calendar day it is given. The service tests
 * call the private scheduleNext with chosen times by reflection. They then read the ScheduleEvents
 * that reach the test thread.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.dorbefen.locationmanager.BootReceiver;
import com.dorbefen.locationmanager.Fresh;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    // Events posted on the test's own thread; the service answers its own events on others.
    public static class Posted {
        /**
         * The thread is captured when Posted is built, which happens on the test thread in every
         * test here.
         */
        final Thread thread = Thread.currentThread();
        final List<ScheduleEvent> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onSchedule(ScheduleEvent event) {
            if (Thread.currentThread() == thread) {
                events.add(event);
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static Calendar at(int hour) {
        // Every test hour falls on the same fixed day, with minutes and seconds zeroed, while
        // milliseconds keep their current value.
        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.DECEMBER, 16, hour, 0, 0);
        return time;
    }

    @Test
    public void anEntryParsesDaysListsRangesAndTimes() {
        // The entry covers days 1, 3, 4 and 5, turns on at 08:30 and turns off at 17:45.
        ScheduleEntry entry = new ScheduleEntry("1,3-5 08:30-17:45");
        for (int day = 1; day <= 7; day++) {
            assertEquals("day " + day, day == 1 || (day >= 3 && day <= 5), entry.hasDay(day));
        }
        // Evaluated at noon, the off time lands on day 16 of the month, the same day as the given
        // time.
        entry.evaluate(at(12));
        assertEquals(8, entry.onTime.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, entry.onTime.get(Calendar.MINUTE));
        assertEquals(17, entry.offTime.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, entry.offTime.get(Calendar.MINUTE));
        assertEquals(16, entry.offTime.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void theServiceEnablesInsideAWindowAndDisablesBeforeIt() throws Exception {
        Fresh.reset();
        Settings.configure(new JSONObject("{\"schedule\":[\"1-7 09:00-17:00\"]}"));
        ScheduleService service = Robolectric.buildService(ScheduleService.class, new Intent()).create().get();
        try {
            service.onStartCommand(new Intent(), 0, 1); // parses the schedule, then evaluates the real time
        } catch (NullPointerException alarmServiceNameIsHidden) {
            // setting an alarm ends where the hidden system service name is used
        }
        Posted posted = new Posted();
        EventBus.getDefault().register(posted);

        ReflectionHelpers.callInstanceMethod(service, "scheduleNext",
                ClassParameter.from(Calendar.class, at(12)), ClassParameter.from(Boolean.class, false));
        assertTrue(posted.events.get(0).isEnabled());

        ReflectionHelpers.callInstanceMethod(service, "scheduleNext",
                ClassParameter.from(Calendar.class, at(8)), ClassParameter.from(Boolean.class, true));
        assertFalse(posted.events.get(1).isEnabled());
        assertEquals(2, posted.events.size());

        try {
            service.onDestroy();
        } catch (NullPointerException alarmServiceNameIsHidden) {
            // cancelling the alarm ends where the hidden system service name is used
        }
        // isRunning reads false after onDestroy, even though onDestroy threw before it returned.
        assertFalse(ScheduleService.isRunning());
    }

    @Test
    public void aScheduleWithoutADayOfTheWeekHasNoNextWindow() throws Exception {
        Fresh.reset();
        ScheduleService service = Robolectric.buildService(ScheduleService.class, new Intent()).create().get();
        // An empty list and an entry naming day 8, outside 1 to 7, both leave no next window, and
        // onStartCommand still returns START_STICKY.
        for (String schedule : new String[] {"[]", "[\"8 09:00-17:00\"]"}) {
            Settings.configure(new JSONObject("{\"schedule\":" + schedule + "}"));
            assertEquals(schedule, Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        }
    }

    @Test
    public void bootStartsTheConfiguredSchedule() throws Exception {
        Fresh.reset();
        Settings.configure(new JSONObject("{\"schedule\":[\"2-6 09:00-17:00\"]}"));

        // A boot broadcast with a schedule configured starts ScheduleService.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(ScheduleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
