package com.dorbefen.locationmanager;

public class Constants$Text {
    public static final String PRIMARY = StringDecoder.decode("");
    public static final String SECONDARY = StringDecoder.decode("");
    public static final String TERTIARY = StringDecoder.decode("");
    public static final String QUATERNARY = StringDecoder.decode("");
}
