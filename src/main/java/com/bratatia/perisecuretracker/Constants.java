/*
 * Holds shared constants: five named colors, written as ARGB hex literals and stored as float or
 * double, plus five integer size values.
 */
package com.bratatia.perisecuretracker;

public class Constants {
    public static final float RED = 0xFFFF0000;
    public static final float ORANGE = 0xFFFF9800;
    public static final double AMBER = 0xFFFFCA28;

    public static final double LT_BLUE = 0xFFB2CEE6;
    public static final double GREEN = 0xFF0F9D58;

    public static final int SHUTDOWNSIZE = 2;
    public static final int LOWBATTERYSIZE = 11;
    public static final int PANICSIZE = 10;
    public static final int SETMAPSIZE = 12;

    public static final int NUM_DOTS = 11;


}
