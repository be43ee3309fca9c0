// Stand-in for the Maps Projection: Web Mercator between screen points of the map view and LatLng, for one camera (bearing and tilt are not applied).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final int[] padding;
    private final float density;

    /** padding is left, top, right, bottom; the camera target sits at the centre of the padded area. */
    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.density = density;
    }

    // World coordinates run from 0 to 1 across the whole map.
    private static double worldX(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double worldY(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    private double worldSize(double zoom) {
        return 256 * density * Math.pow(2, zoom);
    }

    private double centerX() {
        return padding[0] + (width - padding[0] - padding[2]) / 2.0;
    }

    private double centerY() {
        return padding[1] + (height - padding[1] - padding[3]) / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location) - worldX(camera.target);
        if (dx > 0.5) dx -= 1;
        if (dx < -0.5) dx += 1;
        double size = worldSize(camera.zoom);
        return new Point((int) Math.round(centerX() + dx * size),
                (int) Math.round(centerY() + (worldY(location) - worldY(camera.target)) * size));
    }

    public LatLng fromScreenLocation(Point point) {
        double size = worldSize(camera.zoom);
        return fromWorld(worldX(camera.target) + (point.x - centerX()) / size,
                worldY(camera.target) + (point.y - centerY()) / size);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }

    /** The camera moved by x, y screen pixels. */
    CameraPosition scrolledBy(float x, float y) {
        LatLng target = fromScreenLocation(new Point((int) Math.round(centerX() + x), (int) Math.round(centerY() + y)));
        return new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
    }

    /** The camera that shows bounds in the padded area less padding px on each side. */
    CameraPosition fitting(LatLngBounds bounds, int boundsPadding) {
        double west = worldX(bounds.southwest);
        double east = worldX(bounds.northeast);
        if (east < west) east += 1;
        double north = worldY(bounds.northeast);
        double south = worldY(bounds.southwest);
        double fit = Math.min((width - padding[0] - padding[2] - 2 * boundsPadding) / ((east - west) * worldSize(0)),
                (height - padding[1] - padding[3] - 2 * boundsPadding) / ((south - north) * worldSize(0)));
        double zoom = fit > 0 ? Math.max(2, Math.min(21, Math.log(fit) / Math.log(2))) : camera.zoom;
        return new CameraPosition(fromWorld((west + east) / 2, (north + south) / 2), (float) zoom, camera.tilt, camera.bearing);
    }
}
