// Stand-in for the Maps Marker: a marker kept by its map; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.Collection;

public class Marker {
    private final Collection<Marker> map;
    private LatLng position;
    private float rotation;
    private float alpha;

    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        // The draggable and icon options are dropped here, unlike Maps, which applies both to the
        // marker.
        position = options.position;
        rotation = options.rotation;
        alpha = options.alpha;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void remove() {
        map.remove(this);
    }
}
