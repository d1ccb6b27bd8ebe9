/*
 * Stand-in for the Google Maps ready callback (play-services-maps is not served here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
