/*
 * Frame layout over a Google map that reroutes touch events to drive the camera itself. Every
 * event goes to an optional drag listener and to a double-tap detector, and a finger count taken
 * from the action codes decides the route. With two or more fingers the map's gestures are
 * switched off and a scale detector turns a pinch into zoom. After a double tap, dragging zooms by
 * vertical distance, and a double tap released without dragging zooms in two levels. init must run
 * first, since it creates the detectors and stores the map.
 */
package com.gallevan.helpers;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

/**
 * Layout que permite detectar el gesto de touch de 2 o 3 dedos y hace scroll de forma vertical
 * Detecta doubletap y scrollgesture
 */
public class MapWrapperLayout extends FrameLayout {

    private int fingers = 0;

    private GoogleMap googleMap;

    private ScaleGestureDetector scaleGestureDetector;

    private GestureDetector gestureDetector;

    private OnDragListener mOnDragListener;

    /**
     * Event time of the last scroll that moved the camera; later scrolls within 20 ms of it are
     * skipped.
     */
    private long lastScrollTime = 0;

    private Handler handler = new Handler();

    private GestureDetector scrollGestureDetector;

    /**
     * Set by the double-tap detector and cleared on ACTION_UP; while it is set, events go to the
     * scroll detector instead of the map.
     */
    private boolean doubleTap = false;

    private boolean scrollFlag = false;

    GestureDetector.SimpleOnGestureListener scrollGestureListener;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public void setOnDragListener(OnDragListener onDragListener) {
        mOnDragListener = onDragListener;
    }

    public void init(GoogleMap googleMap) {
        scaleGestureDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.OnScaleGestureListener() {


                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        double currentZoom, newZoom;
                        currentZoom = googleMap.getCameraPosition().zoom;

                        // The zoom change is the base-1.55 logarithm of the scale factor: a factor
                        // of 1.55 adds one level, 1/1.55 removes one, and 1 leaves the zoom
                        // unchanged. A NaN result keeps the current zoom.
                        newZoom = Math.log(detector.getScaleFactor()) / Math.log(1.55);

                        if (!Double.isNaN(newZoom)) {
                            newZoom += currentZoom;
                        } else {
                            newZoom = currentZoom;
                        }

                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(googleMap.getCameraPosition().target, (float) newZoom);

                        googleMap.moveCamera(cameraUpdate);

                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {

                    }
                });

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                doubleTap = true;
                return false;
            }

        });


        scrollGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                scrollFlag = true;

                // For events 5, 15 and 27 ms after the last applied scroll, only the 27 ms one
                // moves the camera, and the distances of the other two are not applied.
                if (e2.getEventTime() - lastScrollTime >= 20) {

                    lastScrollTime = e2.getEventTime();

                    double zoom =  googleMap.getCameraPosition().zoom + getZoomValueScroll(distanceY);

                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(googleMap.getCameraPosition().target, (float) zoom);

                    googleMap.animateCamera(cameraUpdate, 1, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });

                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {

                // Reporting the down as handled makes dispatchTouchEvent return true for it when
                // routed here, so the layout keeps receiving the moves that follow.
                return true;
            }
        };

        scrollGestureDetector = new GestureDetector(scrollGestureListener);

        this.googleMap = googleMap;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (mOnDragListener != null) {
            mOnDragListener.onDrag(ev);
        }


        // The double-tap detector sees every event before routing, so doubleTap is already set
        // when the second tap's down reaches the routing below.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        } else {
            Answers.getInstance().logCustom(new CustomEvent("NULL Objects")
                    .putCustomAttribute("Error", "gestureDetector ->  NULL"));
        }

        // Masking drops the pointer index, so POINTER_DOWN and POINTER_UP match whichever pointer
        // caused them.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                fingers = 1;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                fingers--;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                fingers++;
                break;

            // A double tap with no scroll zooms in two levels on release. Both flags are then
            // cleared, so this up event itself falls through to the map.
            case MotionEvent.ACTION_UP:
                fingers = 0;

                if (!scrollFlag) {
                    if (doubleTap) {
                        googleMap.animateCamera(CameraUpdateFactory.zoomBy(2f));
                    }
                }

                doubleTap = false;
                scrollFlag = false;
                break;
        }


        // Exactly one finger changes nothing here: gestures go off as soon as a second finger
        // lands and come back only once the count drops to zero.
        if (fingers > 1) {
            disableScrolling();

        } else if (fingers < 1) {
            enableScrolling();
        }

        // Returning a detector's result without calling super keeps these events from the map
        // view.
        if (fingers > 1) {
            return scaleGestureDetector.onTouchEvent(ev);
        }else if (doubleTap){
            return scrollGestureDetector.onTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    private void enableScrolling() {
        // Re-enabling is posted only when scroll gestures are off. It runs after 20 ms and
        // restores every gesture except rotation.
        if (googleMap != null && !googleMap.getUiSettings().isScrollGesturesEnabled()) {

            // Re-enable gestures after a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    googleMap.getUiSettings().setAllGesturesEnabled(true);
                    googleMap.getUiSettings().setRotateGesturesEnabled(false);
                }
            }, 20);
        }
    }

    private void disableScrolling() {
        // Cancel any pending re-enable
        handler.removeCallbacksAndMessages(null);
        if (googleMap != null && googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setAllGesturesEnabled(false);
        }
    }

    /**
     * Returns the negated distance divided by 100: dragging up 50 pixels gives distanceY 50 and
     * zooms out half a level, and dragging down 50 pixels zooms in half a level.
     */
    private float getZoomValueScroll(float distance) {
        return (distance / 100f) * -1;
    }

    public interface OnDragListener {
        void onDrag(MotionEvent motionEvent);
    }
}
