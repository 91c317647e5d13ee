/*
 * Static logging helpers that write to Android's Log under one shared tag. Most methods prefix the
 * message with a marker string from decryptString. box and hr wrap the message between pieces in
 * one entry. unbox writes a marker alone, and log passes the message through unchanged. The public
 * string constants are resolved once at class initialization for callers to use, while the methods
 * call decryptString again on every log call instead of reading those fields.
 */
package com.dorbefen.locationmanager;

import android.util.Log;

public class TSLog {
    /**
     * Every method logs under this one tag, so filtering logcat by it shows all output from these
     * helpers.
     */
    private static String TAG = LocationService$TSLog.decryptString("");
    public static final String SECTION_HEADER = LocationService$TSLog.decryptString("");
    public static final String BOX_HEADER_TOP = LocationService$TSLog.decryptString("");
    public static final String BOX_HEADER_MIDDLE = LocationService$TSLog.decryptString("");
    public static final String BOX_HEADER_BOTTOM = LocationService$TSLog.decryptString("");
    public static final String BOX_ROW = LocationService$TSLog.decryptString("");
    public static final String BOX_BOTTOM = LocationService$TSLog.decryptString("");
    public static final String CRLF = LocationService$TSLog.decryptString("");
    public static final String ICON_CHECK = LocationService$TSLog.decryptString("");
    public static final String ICON_DEBUG = LocationService$TSLog.decryptString("");
    public static final String ICON_WARN = LocationService$TSLog.decryptString("");
    public static final String ICON_ERROR = LocationService$TSLog.decryptString("");
    public static final String SECTION_LEFT = LocationService$TSLog.decryptString("");
    public static final String HR = LocationService$TSLog.decryptString("");

    /**
     * Builds the whole box as one Log.i entry: a leading piece, the message, then two trailing
     * pieces. A null msg is concatenated as the text "null".
     */
    public static void box(String msg) {
        Log.i(TAG,  LocationService$TSLog.decryptString("") + msg + LocationService$TSLog.decryptString("") +  LocationService$TSLog.decryptString(""));
    }
    public static void section(String msg) {
        Log.i(TAG,  LocationService$TSLog.decryptString("") + msg);
    }
    public static void boxRow(String msg) {
        Log.i(TAG, LocationService$TSLog.decryptString("") + msg);
    }
    public static void unbox() {
        Log.i(TAG,  LocationService$TSLog.decryptString(""));
    }
    public static void hr(String subject) {
        Log.i(TAG,  LocationService$TSLog.decryptString("") + subject + LocationService$TSLog.decryptString("") + LocationService$TSLog.decryptString(""));
    }

    /**
     * The priority comes from the method chosen: d is debug, w is warning and e is error. The
     * other helpers all use info.
     */
    public static void d(String msg) {
        Log.d(TAG, LocationService$TSLog.decryptString("") + msg);
    }

    public static void i(String msg) {
        Log.i(TAG, LocationService$TSLog.decryptString("") + msg);
    }

    public static void w(String msg) {
        Log.w(TAG, LocationService$TSLog.decryptString("") + msg);
    }

    public static void e(String msg) {
        Log.e(TAG, LocationService$TSLog.decryptString("") + msg);
    }

    /**
     * The only method that writes msg verbatim, with no prefix.
     */
    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void notice(String msg) {
        Log.i(TAG, LocationService$TSLog.decryptString("") + msg);
    }
}
