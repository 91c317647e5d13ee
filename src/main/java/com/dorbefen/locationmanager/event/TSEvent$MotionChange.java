package com.dorbefen.locationmanager.event;

import android.location.Location;

import org.json.JSONObject;

public class TSEvent$MotionChange {
        public Boolean isMoving;
        public Location location;
        public JSONObject json;
        public TSEvent$MotionChange(Boolean isMoving, Location location, JSONObject json) {
            this.location = location;
            this.json = json;
            this.isMoving = isMoving;
        }
    }
