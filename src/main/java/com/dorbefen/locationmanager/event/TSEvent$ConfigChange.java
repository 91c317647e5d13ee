package com.dorbefen.locationmanager.event;

public class TSEvent$ConfigChange {
        public TSEvent$ConfigChange() {}
    }
