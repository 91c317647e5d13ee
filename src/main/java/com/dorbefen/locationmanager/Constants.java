/*
 * Holds four shared text constants, ranked primary to quaternary, each resolved once by
 * decryptString when the nested Text class initializes.
 */
package com.dorbefen.locationmanager;

public class Constants
{
    public static class Text {
        public static final String PRIMARY = LocationService$TSLog.decryptString("");
        public static final String SECONDARY = LocationService$TSLog.decryptString("");
        public static final String TERTIARY = LocationService$TSLog.decryptString("");
        public static final String QUATERNARY = LocationService$TSLog.decryptString("");
    }
}
