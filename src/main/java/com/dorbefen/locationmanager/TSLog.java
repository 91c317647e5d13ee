package com.dorbefen.locationmanager;

import android.util.Log;

public class TSLog {
    private static String TAG = LocationService$TSLog.decode("");
    public static final String SECTION_HEADER = LocationService$TSLog.decode("");
    public static final String BOX_HEADER_TOP = LocationService$TSLog.decode("");
    public static final String BOX_HEADER_MIDDLE = LocationService$TSLog.decode("");
    public static final String BOX_HEADER_BOTTOM = LocationService$TSLog.decode("");
    public static final String BOX_ROW = LocationService$TSLog.decode("");
    public static final String BOX_BOTTOM = LocationService$TSLog.decode("");
    public static final String CRLF = LocationService$TSLog.decode("");
    public static final String ICON_CHECK = LocationService$TSLog.decode("");
    public static final String ICON_DEBUG = LocationService$TSLog.decode("");
    public static final String ICON_WARN = LocationService$TSLog.decode("");
    public static final String ICON_ERROR = LocationService$TSLog.decode("");
    public static final String SECTION_LEFT = LocationService$TSLog.decode("");
    public static final String HR = LocationService$TSLog.decode("");

    public static void box(String msg) {
        Log.i(TAG,  StringDecoder.decode("") + msg + StringDecoder.decode("") +  StringDecoder.decode(""));
    }
    public static void section(String msg) {
        Log.i(TAG,  LocationService$TSLog.decode("") + msg);
    }
    public static void boxRow(String msg) {
        Log.i(TAG, LocationService$TSLog.decode("") + msg);
    }
    public static void unbox() {
        Log.i(TAG,  LocationService$TSLog.decode(""));
    }
    public static void hr(String subject) {
        Log.i(TAG,  LocationService$TSLog.decode("") + subject + LocationService$TSLog.decode("") + LocationService$TSLog.decode(""));
    }

    public static void d(String msg) {
        Log.d(TAG, LocationService$TSLog.decode("") + msg);
    }

    public static void i(String msg) {
        Log.i(TAG, LocationService$TSLog.decode("") + msg);
    }

    public static void w(String msg) {
        Log.w(TAG, LocationService$TSLog.decode("") + msg);
    }

    public static void e(String msg) {
        Log.e(TAG, StringDecoder.decode("") + msg);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void notice(String msg) {
        Log.i(TAG, LocationService$TSLog.decode("") + msg);
    }
}
