package com.dorbefen.locationmanager.event;

public class TSEvent$LicenseFailure {
        public String message;
        public TSEvent$LicenseFailure(String message) {
            this.message = message;
        }
    }
