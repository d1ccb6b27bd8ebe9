/*
 * Stand-in for the fused location provider (play-services-location needs Google Play services):
 * the device here is Android's own LocationManager, which FusedLocationProviderClient hands on to.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
