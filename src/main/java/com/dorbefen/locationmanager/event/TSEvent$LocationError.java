package com.dorbefen.locationmanager.event;

public class TSEvent$LocationError {
        public int code;
        public String message;

        public TSEvent$LocationError(int code, String message) {
            this.code = code;
            this.message = message;
        }
        public TSEvent$LocationError(int code) {
            this.code = code;
            this.message = "";
        }
    }
