/*
 * Stand-in for a Google Maps marker (play-services-maps is not served here): it keeps its
 * position, title, snippet, icon hue (red by default), tag and whether it was removed.
 */
package com.google.android.gms.maps.model;

public class Marker {
    private LatLng position;
    private final String title;
    private final String snippet;
    private float hue = BitmapDescriptorFactory.HUE_RED;
    private Object tag;
    private boolean removed;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public void remove() {
        removed = true;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        hue = icon.hue;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getHue() {
        return hue;
    }

    public boolean isRemoved() {
        return removed;
    }
}
