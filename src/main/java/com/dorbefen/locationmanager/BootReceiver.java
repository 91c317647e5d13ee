package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.settings.Settings;

// Start the service on boot, if preferred
public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        TSLog.box(LocationService$TSLog.decryptString("")+context.getPackageName());

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context, intent);

        // If a schedule was configured, ensure it is running.
        if (Settings.getSchedule().length() > 0) {
            bgGeo.startSchedule();
        }

        // If plugin was previously started and set to startOnBoot, then boot the plugin.
        if (Settings.getStartOnBoot() && Settings.getEnabled()) {
            bgGeo.startOnBoot();
        }
    }
}
