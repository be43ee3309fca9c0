// Stand-in for the Maps MarkerOptions.
package com.google.android.gms.maps.model;

/**
 * Only these five options; the SDK also has title, anchor, visibility.
 */
public class MarkerOptions {
    LatLng position;
    boolean draggable;
    BitmapDescriptor icon;
    float rotation;
    float alpha = 1;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }
}
