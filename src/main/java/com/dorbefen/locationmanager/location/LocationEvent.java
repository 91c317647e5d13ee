package com.dorbefen.locationmanager.location;

import android.location.Location;

public class LocationEvent {
    public int requestId;
    public Location location;
    public LocationEvent(int i, Location l)
    {
        this.requestId = i;
        this.location = l;
    }
}
