// Stand-in for the Maps GoogleMap: keeps markers, camera, padding and listeners over a plain view; taps and drags on the view reach the listeners.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;
    private boolean myLocationEnabled;
    private Runnable cameraEnd;
    private CancelableCallback cameraCallback;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    void setView(View view) {
        this.view = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onMapTouch(event);
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), padding.clone(),
                view.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stored here; Google Maps draws the location dot and throws SecurityException without
     * location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, 0, null);
    }

    /**
     * Applied at once here, unlike Google Maps, which animates over a default duration.
     */
    public void animateCamera(CameraUpdate update) {
        changeCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, 0, callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update, durationMs, callback);
    }

    /**
     * The camera changes at once; after durationMs the callback finishes and the camera is idle.
     * A change made before then cancels the earlier one's callback.
     */
    private void changeCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CancelableCallback cancelled = null;
        if (cameraEnd != null) {
            handler.removeCallbacks(cameraEnd);
            cancelled = cameraCallback;
        }
        camera = update.apply(this);
        cameraCallback = callback;
        cameraEnd = new Runnable() {
            @Override
            public void run() {
                CancelableCallback finished = cameraCallback;
                cameraEnd = null;
                cameraCallback = null;
                if (finished != null) finished.onFinish();
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
        };
        handler.postDelayed(cameraEnd, durationMs);
        if (cancelled != null) cancelled.onCancel();
    }

    private boolean onMapTouch(MotionEvent event) {
        // Only one-finger taps and drags are handled, unlike Google Maps, which also zooms,
        // rotates and tilts by gesture.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) dragging = true;
                if (dragging && uiSettings.isScrollGesturesEnabled()) {
                    camera = getProjection().scrolledBy(lastX - event.getX(), lastY - event.getY());
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // A drag stops where the finger lifts, with no fling, unlike Google Maps.
                    moveCamera(CameraUpdateFactory.newCameraPosition(camera));
                } else if (mapClickListener != null) {
                    mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
                }
                break;
        }
        return true;
    }
}
