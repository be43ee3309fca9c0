/*
 * Keeps shared map state behind a lazily created singleton: named markers, camera padding, and the
 * addresses and locations chosen for a trip. Car lookups call the getArrayCars cloud function
 * around the pin location. The reply becomes MarkerCar objects plus a status in MapStatus, or an
 * ETA written to the god view record through GodViewHandler. City features are fetched, sorted by
 * distance to the user, and the nearest set is reported through the registered
 * PropertyChangeListener. The map, mapFragment, mapListener and listener must be set before the
 * methods that use them.
 */
package com.gallevan.control;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gallevan.R;
import com.gallevan.helpers.CustomMapFragment;
import com.gallevan.helpers.MapWrapperLayout;
import com.gallevan.models.CityFeatures;
import com.gallevan.models.MapStatus;
import com.gallevan.models.MarkerCar;
import com.gallevan.models.UserData;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class MapHandler {
    /**
     * Sole instance, created on the first getInstance call.
     */
    private static MapHandler control = null;

    //region map components and others
    private static GoogleMap mMap = null;
    /**
     * Its drag listener is reattached to mapListener whenever either setMapPadding runs, so both
     * must be set before those calls.
     */
    public CustomMapFragment mapFragment = null;
    public MapWrapperLayout.OnDragListener mapListener = null;

    //location Handling
    private static LatLng pinLocation = null;
    /**
     * Marker slots filled by setMarkerEnabled according to the drawable name a pin was added with.
     * setMapBoundaries frames the camera from them.
     */
    private Marker redMarker = null;
    private Marker carMarker = null;
    private Marker greenMarker = null;
    private Marker finishingTripMarker = null;
    private Marker floatingLabelMarker = null;
    public static BitmapDrawable mktIconSelectedDrawable = null;
    public static BitmapDrawable mktIconConfirmationDrawable = null;
    public static BitmapDrawable mktIconUnselectedDrawable = null;

    private String pickUpAddress = null;
    private String destinationAddress = null;
    private Location destinationLocation = null;
    private PropertyChangeListener listener = null;
    /**
     * Static, like pinLocation, bounds and userLocation, so one value is shared even though it is
     * set through an instance method.
     */
    private static Location pickupLocation = null;
    private Location currentLocation = null;

    //call pickup machine control variables
    private ArrayList<MarkerCar> newMarkers = null;
    private UserData userData = UserData.getInstance();
    private String carCategory = "";
    private String minutes = "";
    private ArrayList<ParseObject> cityFeaturesArray = null;
    private static CityFeatures cityFeatures = null;
    /**
     * Working list built while parsing a car reply and then published as newMarkers.
     */
    private ArrayList<MarkerCar> temporalMarkers = null;
    private Context con = null;
    private String step = "";
    private String helperStep = "";
    private boolean statusMain = false;
    /**
     * Screen density, set by addDriverPin and the second setMapPadding. It stays 0 until then,
     * which makes the 20 dp camera padding in setMapBoundaries round down to 0 px.
     */
    private float scale = 0;
    private boolean flagDropOff = false;
    private boolean curtainFlag = false;
    private boolean reservationFlag = false;
    /**
     * Visible map area, captured whenever the pin moves while a map is set.
     */
    private static LatLngBounds bounds = null;
    private static LatLng userLocation = null;

    //endregion

    //region inner class
    public class CustomComparator implements Comparator<ParseObject> {
        @Override
        public int compare(ParseObject o1, ParseObject o2) {
            // Orders city features by the distance from their centre to the user, nearest first.
            // Each distance is truncated to whole kilometres before subtracting, so 3.7 km and 3.2
            // km compare equal. With no user location every pair compares equal, and the stable
            // sort keeps the server's order.
            if(MapHandler.getUserLocation() != null) {
                ParseGeoPoint location = new ParseGeoPoint(MapHandler.getUserLocation().latitude, MapHandler.getUserLocation().longitude);
                return (int) o1.getParseGeoPoint("center").distanceInKilometersTo(location) - (int) o2.getParseGeoPoint("center").distanceInKilometersTo(location);
            }
            else
                return 0;
        }
    }
    //endregion

    public static MapHandler getInstance(){
        // Created on the first call; later calls return the same object.
        if (control == null)
            control = new MapHandler();
        return control;
    }

    private MapHandler(){
    }

    public static LatLng getPinLocation() {
        return pinLocation;
    }

    public static void setPinLocation(LatLng _pinLocation) {
        pinLocation = _pinLocation;
        // A snapshot of the visible region is taken with each new pin, but only when a map has
        // been registered.
        if(mMap != null)
            bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
    }

    public static LatLng getUserLocation(){
        return userLocation;
    }

    public static void setUserLocation(LatLng _userLocation){
        userLocation = _userLocation;
    }

    public String getPickUpAddress() {
        return pickUpAddress;
    }

    public void setPickUpAddress(String pickUpAddress) {
        this.pickUpAddress = pickUpAddress;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public Location getDestinationLocation() {
        return destinationLocation;
    }

    public void setDestinationLocation(Location destinationLocation) {
        this.destinationLocation = destinationLocation;
    }

    public void setPropertyChangeListener(PropertyChangeListener listener) {
        this.listener = listener;
    }

    public Location getPickupLocation() {
        return pickupLocation;
    }

    public void setPickupLocation(Location _pickupLocation) {
        pickupLocation = _pickupLocation;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location _currentLocation) {
        currentLocation = _currentLocation;
    }

    public ArrayList<MarkerCar> getNewMarkers() {
        return newMarkers;
    }

    public String getCarCategory() {
        return carCategory;
    }

    public void setCarCategory(String carCategory) {
        this.carCategory = carCategory;
    }

    public void setTemporalMarkers(ArrayList<MarkerCar> temporalMarkers) {
        this.temporalMarkers = temporalMarkers;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    //region getting cars from cloud
    private String getMinutes(HashMap<String, Object> result){
        // Expects the reply shape used by getArrayCars, where data holds nearest and carArray.
        HashMap<String, Object> cloudResponse = (HashMap<String, Object>) result.get("data");
        HashMap<String , Object> nearest = (HashMap<String , Object>) cloudResponse.get("nearest");
        ArrayList<ParseObject> carsArray = (ArrayList<ParseObject> ) cloudResponse.get("carArray");

        if (carsArray.size() > 0) {
            String time = nearest.get("time").toString();
            // Drops the last four characters of the nearest car's time text and returns the rest;
            // a text shorter than four characters throws. With an empty car list the reported ETA
            // is "0".
            time = time.substring(0, time.length() - 4);
            return time;
        }
        else{
            return "0";
        }
    }

    private void getArrayCars(HashMap<String, Object> result, ParseException e){
        // Each failure branch still reports a status to MapStatus: the server's error code,
        // error-no-cars for an empty list, or error-array-cars when the call failed or returned
        // nothing.
        if (e == null && result != null) {
            String success = result.get("success").toString();
            if (success != null) {
                if (Boolean.valueOf(success)) {
                    HashMap<String, Object> cloudResponse = (HashMap<String, Object>) result.get("data");
                    HashMap<String , Object> nearest = (HashMap<String , Object>) cloudResponse.get("nearest");
                    ArrayList<ParseObject> carsArray = (ArrayList<ParseObject> ) cloudResponse.get("carArray");

                    if (carsArray.size() > 0) {
                        //success!
                        setMinutes(nearest.get("time").toString());
                        //flag whether the nearest car is beyond the user's max distance
                        if(nearest.containsKey("outsideMaxUserDistance")){
                            // Only some replies carry this key. When it is absent, TripHandler
                            // keeps whatever flag it already had.
                            boolean outsideBool = Boolean.valueOf(nearest.get("outsideMaxUserDistance").toString());
                            TripHandler.getInstance().setOutsideMaxUserDistance(outsideBool);
                        }

                        // The nearest car's id goes to TripHandler. The minutes stored just above
                        // hold the untrimmed time text, unlike the value getMinutes(result)
                        // returns.
                        TripHandler.getInstance().setNearestCarId(nearest.get("carId").toString());
                        // A fresh list is built each time and then swapped into newMarkers, so
                        // getNewMarkers returns the previous list until parsing completes.
                        temporalMarkers = new ArrayList<>();
                        Iterator<ParseObject> carIt = carsArray.iterator();
                        while (carIt.hasNext()) {
                            ParseObject car = carIt.next();
                            temporalMarkers.add(new MarkerCar(car));
                        }
                        newMarkers = temporalMarkers;
                        // FIRST-OK is set only after newMarkers holds the new cars, so anything
                        // reacting to this status finds the list already in place.
                        MapStatus.getInstance().setCarStatus("FIRST-OK");
                    }
                    else
                        setNotCarFound("error-no-cars");
                } else {
                    HashMap<String, Object> error = (HashMap<String, Object>) result.get("error");
                    setNotCarFound(error.get("code").toString());
                }
            }
            else
                setNotCarFound("error-array-cars");
        }
        else
            setNotCarFound("error-array-cars");
    }

    public void executeGetArrayCars(final String fromSource) {
        // Does nothing without a category and a pin; in that case no callback runs and no status
        // is set.
        if (!carCategory.isEmpty() && pinLocation != null) {

            final HashMap<String, Object> currentLoc = new HashMap<>();
            currentLoc.put("lat", MapHandler.getPinLocation().latitude);
            currentLoc.put("lon", MapHandler.getPinLocation().longitude);

            HashMap<String, Object> params = new HashMap<>();
            params.put("skipMaxDistanceFilter",true);
            params.put("category", getCarCategory());
            params.put("customerLocation", currentLoc);

            ParseCloud.callFunctionInBackground("getArrayCars", params, new FunctionCallback<HashMap<String, Object>>() {
                @Override
                public void done(HashMap<String, Object> result, ParseException e) {
                    // Only the caller tag MainActivity fills the car list. Any other tag treats
                    // the reply as an ETA for the god view.
                    if(fromSource.contentEquals("MainActivity"))
                        getArrayCars(result, e);
                    else
                        getEstimatedTimeForCategory(result, e);
                }
            });
        }
    }

    private void getEstimatedTimeForCategory(HashMap<String, Object> result, ParseException e){
        // Any failure writes an ETA of "0" for the current category, so the god view record still
        // marks that category explored.
        if(e == null && result != null){
            String success = result.get("success").toString();

            if(!Boolean.valueOf(success))
                updateGodView("0");
            else
                updateGodView(getMinutes(result));
        }else
            updateGodView("0");
    }

    private void updateGodView(String minutes){
        // Skipped until GodViewHandler holds its record, a check GodViewHandler also makes itself.
        if(GodViewHandler.theGodViewObj != null)
            GodViewHandler.updateGodView(getCarCategory(), minutes);
    }

    private void setNotCarFound(String error){
        MapStatus.getInstance().setCarStatus(error);
    }

    public String getMinutes() {
        return minutes;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    //endregion

    public boolean isStatusMain() {
        return statusMain;
    }

    public void setStatusMain(boolean statusMain) {
        this.statusMain = statusMain;
    }

    public ArrayList<ParseObject> getCityFeaturesArray() {
        return cityFeaturesArray;
    }

    public GoogleMap getmMap() {
        return mMap;
    }

    public void setmMap(GoogleMap mMap) {
        // mMap is static, so this replaces the map seen by every caller.
        this.mMap = mMap;
    }

    public boolean isFlagDropOff() {
        return flagDropOff;
    }

    public void setFlagDropOff(boolean flagDropOff) {
        this.flagDropOff = flagDropOff;
    }

    public String getHelperStep() {
        return helperStep;
    }

    public void setHelperStep(String helperStep) {
        this.helperStep = helperStep;
    }

    public boolean isCurtainFlag() {
        return curtainFlag;
    }

    public void setCurtainFlag(boolean curtainFlag) {
        this.curtainFlag = curtainFlag;
    }

    public Context getContext() {
        return con;
    }

    public void setContext(Context con) {
        this.con = con;
    }

    public void getCityFeatures(){
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Throws when there is no current user, and the catch below turns that into an error
            // event.
            params.put("userId", ParseUser.getCurrentUser().getObjectId());

            ParseCloud.callFunctionInBackground("getCityFeatures", params, new FunctionCallback<HashMap<String, Object>>() {
                public void done(HashMap<String, Object> result, ParseException e) {
                    // An error or an empty feature list sends an error event straight to listener,
                    // so listener must be registered before this call.
                    if (e == null && !((ArrayList<ParseObject>) result.get("cityFeaturesArray")).isEmpty()) {
                        cityFeaturesArray = new ArrayList<ParseObject>();
                        cityFeaturesArray = (ArrayList<ParseObject>) result.get("cityFeaturesArray");
                        // Sorting uses the user location current at reply time, and the first
                        // entry after sorting becomes the active city features.
                        Collections.sort(cityFeaturesArray, new MapHandler.CustomComparator());
                        cityFeatures = (CityFeatures) cityFeaturesArray.get(0);
                        // The listener is attached to the chosen features object, so later status
                        // changes on it reach the same listener.
                        cityFeatures.addChangeListener(listener);
                        // A category already chosen is kept; only an empty one takes the city's
                        // main category.
                        if(getCarCategory().contentEquals(""))
                            setCarCategory(cityFeatures.getMainCategory());
                        cityFeatures.setStatus("success");
                    } else
                        listener.propertyChange(new PropertyChangeEvent(MapHandler.this, CityFeatures.CITYFEATURES, null, "error"));
                }
            });
        }catch (Exception e){
            // This only catches exceptions thrown while issuing the call, such as with no current
            // user, not those raised later inside the callback. No features may be loaded yet, so
            // the error goes to the listener itself.
            listener.propertyChange(new PropertyChangeEvent(this, CityFeatures.CITYFEATURES, null, "error"));
        }
    }

    public void moveCar(final Marker marker, final LatLng finalPosition, final GoogleMap mMap) {
        if (marker != null) {
            // The moving marker becomes the car marker, so setMapBoundaries keeps it in frame on
            // each step.
            setCarMarker(marker);

            // A Handler built this way binds to the calling thread's Looper, so this must be
            // called from a thread that has one, normally the main thread.
            final Handler handler = new Handler();

            final long start = SystemClock.uptimeMillis();
            Projection proj = mMap.getProjection();
            Point currentPosition = proj.toScreenLocation(marker.getPosition());
            // The start point is the marker position passed through the screen projection and
            // back.
            final LatLng startLatLng = proj.fromScreenLocation(currentPosition);
            // The animation lasts 9 s with a frame every 100 ms, about 90 frames.
            final long duration = 9000;
            final Interpolator interpolator = new LinearInterpolator();

            Location loc = new Location("");
            loc.setLongitude(marker.getPosition().longitude);
            loc.setLatitude(marker.getPosition().latitude);

            Location locFinal = new Location("");
            locFinal.setLongitude(finalPosition.longitude);
            locFinal.setLatitude(finalPosition.latitude);

            // The heading is set once, from the bearing between start and end, so the car faces
            // its destination for the whole move.
            marker.setRotation(loc.bearingTo(locFinal));

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The camera is refitted on every frame, following the car and the current
                    // step's target marker.
                    setMapBoundaries(true, mMap);
                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed / duration);
                    // Linear blend between start and end: at 4500 ms t is 0.5, and the marker sits
                    // halfway in both latitude and longitude.
                    double lng = t * finalPosition.longitude + (1 - t) * startLatLng.longitude;
                    double lat = t * finalPosition.latitude + (1 - t) * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));

                    // Rescheduling stops once t reaches 1.
                    if (t < 1.0) {
                        // Post again 100ms later.
                        handler.postDelayed(this, 100);
                    }
                }
            });
        }
    }

    public Marker getRedMarker() {
        return redMarker;
    }

    public void setRedMarker(Marker redMarker) {
        this.redMarker = redMarker;
    }

    public Marker getCarMarker() {
        return carMarker;
    }

    public void setCarMarker(Marker carMarker) {
        this.carMarker = carMarker;
    }

    public Marker getFinishingTripMarker() {
        return finishingTripMarker;
    }

    public void setFinishingTripMarker(Marker finishingTripMarker) {
        this.finishingTripMarker = finishingTripMarker;
    }

    public Marker getFloatingLabelMarker() {
        return floatingLabelMarker;
    }

    public void setFloatingLabelMarker(Marker floatingLabelMarker) {
        this.floatingLabelMarker = floatingLabelMarker;
    }

    public Marker getGreenMarker() {
        return greenMarker;
    }

    public void setGreenMarker(Marker greenMarker) {
        this.greenMarker = greenMarker;
    }

    public boolean isReservationFlag() {
        return reservationFlag;
    }

    public void setReservationFlag(boolean reservationFlag) {
        this.reservationFlag = reservationFlag;
    }

    public void addFloatingLabel(LatLng position, GoogleMap mMap){
        Marker googleMarker = mMap.addMarker(new MarkerOptions().position(position).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.finishing_trip_label)));
        setMarkerEnabled(googleMarker, "floating_label");
    }

    public void addDriverPin(LatLng position, GoogleMap mMap, Context context, String drawable, @Nullable String full){
        // Pin size in dp for the scaled case. At density 2.0, 22 x 54 becomes (int)(44.5) = 44 by
        // (int)(108.5) = 108 pixels.
        int height = 54;
        int width = 22;
        // When full is set, the drawable is used at its own size. Otherwise it is resized to the
        // width and height above.
        if(full != null){
            // The resource is looked up by name among this package's drawables.
            int resourceId = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
            Marker googleMarker = mMap.addMarker(new MarkerOptions().position(position).draggable(false).icon(BitmapDescriptorFactory.fromResource(resourceId)));
            setMarkerEnabled(googleMarker, drawable);
        } else {
            // Also stores the density that setMapBoundaries later uses for camera padding.
            scale = context.getResources().getDisplayMetrics().density;
            int widthPx = (int) (width * scale + 0.5f);
            int heightPx = (int) (height * scale + 0.5f);
            Marker googleMarker = mMap.addMarker(new MarkerOptions().position(position).draggable(false).icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons(drawable, widthPx, heightPx, context))));
            setMarkerEnabled(googleMarker, drawable);
        }
    }

    private void setMarkerEnabled(Marker marker, String markerType ){
        // The drawable name decides which slot the marker fills. blue_marker_principal goes to the
        // green slot, and any unlisted name becomes the car marker, replacing the previous one.
        switch (markerType){
            case "red_marker_principal":
                setRedMarker(marker);
                break;
            case "blue_marker_principal":
                setGreenMarker(marker);
                break;
            case "icon_trip_on_stack_drop_off":
                setFinishingTripMarker(marker);
                break;
            case "floating_label":
                setFloatingLabelMarker(marker);
                break;
            default:
                setCarMarker(marker);
                break;
        }
    }

    public void setMapBoundaries(final boolean sameAsStep, final GoogleMap mMap){
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            boolean canAdd = false;
            // Both trip points are framed only when sameAsStep is false and both markers exist.
            // Otherwise the frame holds the marker for the current step plus the car.
            if (sameAsStep || redMarker == null || greenMarker == null) {
                if (step.contentEquals("OnRoute") && greenMarker != null) {
                    builder.include(greenMarker.getPosition());
                    canAdd = true;
                } else if (step.contentEquals("OnBoard") && redMarker != null) {
                    builder.include(redMarker.getPosition());
                    canAdd = true;
                } else if (step.contentEquals("trip_on_stack") && finishingTripMarker != null) {
                    builder.include(finishingTripMarker.getPosition());
                    canAdd = true;
                }
                if (carMarker != null) {
                    builder.include(carMarker.getPosition());
                    canAdd = true;
                }
            } else{
                builder.include(greenMarker.getPosition());
                builder.include(redMarker.getPosition());
                canAdd = true;
            }

            // build throws when nothing was included, for example when no step marker matches and
            // there is no car. The catch below swallows that, and the camera stays where it is.
            final LatLngBounds bounds = builder.build();

            // 20 dp of padding; at density 3.0 that is (int)(60.5) = 60 px.
            int padding = (int) (20 * scale + 0.5f);

            if (canAdd) {
                Handler handler = new Handler();
                // The camera move is posted to this thread's Looper rather than run inline.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        mMap.animateCamera(cu);
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public Bitmap resizeMapIcons(String iconName,int width, int height, Context context){
        // Looks the icon up by name and scales it, without filtering, to the exact pixel size
        // given.
        Bitmap imageBitmap = BitmapFactory.decodeResource(context.getResources(),
                context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    public void setMapPadding(final GoogleMap mMap, Context context, int paddingBottom){
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        // Top padding is the theme's action bar height plus 50 px, and the bottom gets 20 px more
        // than requested. A null map argument falls back to the stored map.
        int marginTop = (int) styledAttributes.getDimension(0, 0);
        marginTop += 50;
        paddingBottom += 20;

        if(mMap == null)
            this.mMap.setPadding(0, marginTop, 0, paddingBottom);
        else
            mMap.setPadding(0, marginTop, 0, paddingBottom);

        // mapFragment must be set before this call, because the drag listener is reattached here.
        mapFragment.setOnDragListener(mapListener);
    }

    public int setMapPadding(final boolean firstTime, ImageView fixedMarker, LinearLayout airportLayout, GoogleMap mMap, Context context, Fragment father, LinearLayout whereGo){

        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });

        int marginTop = (int) styledAttributes.getDimension(0, 0);
        int marginBottom;

        marginTop += 50;
        // Bottom padding follows the current height of whereGo, so this should run after that view
        // is laid out. A height of 0 leaves only 20 px.
        marginBottom = whereGo.getHeight();

        marginBottom += 20;

        mMap.setPadding(0, marginTop, 0, marginBottom);

        mapFragment.setOnDragListener(mapListener);

        styledAttributes.recycle();
        int viewHeight = father.getView().getHeight();
        // Centre of the area above whereGo: a view 1800 px tall with whereGo at 400 px gives (1800
        // - 400) / 2 = 700.
        int middleHeight = viewHeight - whereGo.getHeight();
        middleHeight /= 2;

        scale = context.getResources().getDisplayMetrics().density;
        int pad = (int) (7 * scale + 0.5f);

        // A 100 px marker is shifted to 700 - 50 = 650, which centres it on that point.
        fixedMarker.setTranslationY(middleHeight - fixedMarker.getHeight() / 2);

        // getY already includes the translation just set, so the airport layout sits directly
        // above the marker with a 7 dp gap.
        airportLayout.setTranslationY(fixedMarker.getY() - airportLayout.getHeight() - pad);

        // The views are only shown on the first layout; later calls just reposition them.
        if(firstTime) {
            fixedMarker.setVisibility(View.VISIBLE);
            airportLayout.setVisibility(View.VISIBLE);
        }
        // Returns the marker's top offset, 650 in the example above.
        middleHeight -= fixedMarker.getHeight() / 2;
        return middleHeight;
    }

    public void vanishMarker(final Marker markerVanished, float startFade, float endFade, final boolean dropIt){
        // Fades alpha from startFade to endFade over 350 ms.
        final ValueAnimator va = ValueAnimator.ofFloat(startFade, endFade);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) va.getAnimatedValue();
                markerVanished.setAlpha(animatedValue);
            }
        });

        va.setDuration(350);
        va.start();
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // With dropIt the marker is removed from the map once the fade ends; otherwise it
                // stays at its final alpha.
                if(dropIt)
                    markerVanished.remove();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public void clearMapGently(ArrayList<MarkerCar> markersToGone){
        if(markersToGone != null){
            // Each marker fades from fully visible to hidden and is then removed; a null list is
            // ignored.
            for(int i = 0; i < markersToGone.size(); i++){
                vanishMarker(markersToGone.get(i).getMarker(), 1.0f, 0.0f, true);
            }
        }
    }

    /**
     * Kept apart from pickUpAddress and destinationAddress; nothing in this class copies one into
     * the other.
     */
    private String frontPickUpAddress = null;

    public String getFrontPickUpAddress() {
        return frontPickUpAddress;
    }

    public void setFrontPickUpAddress(String frontPickUpAddress) {
        this.frontPickUpAddress = frontPickUpAddress;
    }

    private String frontDropOffAddress = null;

    public String getFrontDropOffAddress() {
        return frontDropOffAddress;
    }

    public void setFrontDropOffAddress(String frontDropOffAddress) {
        this.frontDropOffAddress = frontDropOffAddress;
    }

}
