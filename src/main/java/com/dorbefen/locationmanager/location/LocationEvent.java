/*
 * Pairs a location fix with the id of the request that produced it, for EventBus posting.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

public class LocationEvent {
    public int requestId;
    public Location location;
    public LocationEvent(int requestId, Location location)
    {
        this.requestId = requestId;
        this.location = location;
    }
}
