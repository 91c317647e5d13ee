package com.dorbefen.locationmanager.event;

public class TSEvent$GooglePlayServicesConnected {
        public TSEvent$GooglePlayServicesConnected() {}
    }
