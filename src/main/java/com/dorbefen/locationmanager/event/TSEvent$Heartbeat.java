package com.dorbefen.locationmanager.event;

public class TSEvent$Heartbeat {
        public TSEvent$Heartbeat() {}
    }
