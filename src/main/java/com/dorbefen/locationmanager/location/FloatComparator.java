/*
 * Orders boxed Float values numerically with Float.compare, casting raw Comparator arguments; the
 * stored manager reference plays no part in comparing.
 */
package com.dorbefen.locationmanager.location;

import java.util.Comparator;

class FloatComparator implements Comparator
{
    final TSLocationManager locationManager;

    FloatComparator(TSLocationManager manager)
    {
        this.locationManager = manager;
    }

    public int compareFloats (Float float1, Float float2)
    {
        return Float.compare(float1, float2);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return this.compareFloats((Float)o1, (Float)o2);
    }
}
