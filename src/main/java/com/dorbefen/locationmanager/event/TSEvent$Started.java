package com.dorbefen.locationmanager.event;

public class TSEvent$Started {
        public TSEvent$Started() { }
    }
