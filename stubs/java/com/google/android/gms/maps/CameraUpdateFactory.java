// Stand-in for the Maps CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition now = map.getCameraPosition();
                return new CameraPosition(target, zoom, now.tilt, now.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return map.getProjection().fitting(bounds, padding);
            }
        };
    }

    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return map.getProjection().scrolledBy(xPixel, yPixel);
            }
        };
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition now = map.getCameraPosition();
                // Zoom is clamped to 2 through 21 here; Google Maps clamps to the map's own
                // minimum and maximum zoom.
                return new CameraPosition(now.target, Math.max(2, Math.min(21, now.zoom + amount)), now.tilt, now.bearing);
            }
        };
    }
}
