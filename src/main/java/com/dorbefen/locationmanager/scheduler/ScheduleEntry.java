/*
 * Parses one schedule string into a set of days and two times of day in minutes, and on request
 * places those times on a given date. All parsing happens in the constructor, so a malformed
 * string throws there. evaluate must be called before onTime and offTime are read, and again for
 * each new date.
 */
package com.dorbefen.locationmanager.scheduler;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

/**
 * One schedule string: "DAYS HH:mm-HH:mm". DAYS are Calendar.DAY_OF_WEEK numbers (1 = Sunday .. 7 = Saturday),
 * one day, a list or a range, or both: "2-6", "1,7", "1,3-5".
 */
class ScheduleEntry {
    final String schedule;
    /**
     * The TreeSet keeps the days sorted and drops duplicates, so "2-4,3" gives [2, 3, 4].
     */
    final Set<Integer> days = new TreeSet<>();
    final int onMinutes;
    final int offMinutes;
    Calendar onTime;
    Calendar offTime;

    ScheduleEntry(String schedule) {
        this.schedule = schedule;
        // Example: "1,3-5 08:30-17:00" gives days {1, 3, 4, 5}, onMinutes 510 and offMinutes 1020.
        // A bad number throws NumberFormatException, and a missing time part throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = schedule.trim().split("\\s+");
        for (String item : parts[0].split(",")) {
            // A lone day like "7" splits into one part, so first and last are both 7; a reversed
            // range such as "6-2" adds no days.
            String[] range = item.split("-");
            int first = Integer.parseInt(range[0].trim());
            int last = Integer.parseInt(range[range.length - 1].trim());
            for (int day = first; day <= last; day++) {
                days.add(day);
            }
        }
        String[] times = parts[1].split("-");
        onMinutes = minutes(times[0]);
        offMinutes = minutes(times[1]);
    }

    private static int minutes(String time) {
        String[] hm = time.trim().split(":");
        // Hours and minutes are not range-checked: "25:90" gives 1590.
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    boolean hasDay(int day) {
        return days.contains(day);
    }

    /**
     * Sets onTime and offTime to this entry's times on now's date.
     */
    void evaluate(Calendar now) {
        // Both times use now's date, so for "22:00-06:00" offTime falls earlier than onTime on the
        // same day.
        onTime = at(now, onMinutes);
        offTime = at(now, offMinutes);
    }

    private static Calendar at(Calendar now, int minutes) {
        // Cloned so that now is left untouched; seconds and milliseconds are zeroed so the times
        // fall on whole minutes.
        Calendar time = (Calendar) now.clone();
        time.set(Calendar.HOUR_OF_DAY, minutes / 60);
        time.set(Calendar.MINUTE, minutes % 60);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    @Override
    public String toString() {
        // Hours are not padded but minutes are: 510 prints as 8:30.
        return schedule + " days=" + days + " on=" + onMinutes / 60 + ":" + String.format("%02d", onMinutes % 60)
                + " off=" + offMinutes / 60 + ":" + String.format("%02d", offMinutes % 60);
    }
}
