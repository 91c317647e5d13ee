/*
 * Carries the boolean that AlarmService read from the alarm's intent to EventBus subscribers.
 */
package com.dorbefen.locationmanager.scheduler;

public class ScheduleEvent {
    private final boolean enabled;

    public ScheduleEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
