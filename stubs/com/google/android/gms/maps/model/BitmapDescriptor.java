/*
 * Stand-in for a Google Maps marker icon (play-services-maps is not served here): the default
 * marker in one hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
