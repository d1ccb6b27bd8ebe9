/*
 * Stand-in for the fused location callback (play-services-location needs Google Play services).
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {}
}
