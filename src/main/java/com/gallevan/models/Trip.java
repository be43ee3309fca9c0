/*
 * Wraps a trip ParseObject and its car ParseObject and turns their stored fields into map
 * coordinates and display strings. setTrip must run before the trip getters, and setCar before the
 * car getters, because they all read the held objects without null checks.
 */
package com.gallevan.models;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.HashMap;

/**
 * Model for a trip.
 */

public class Trip {

    //Parse
    private ParseObject trip;
    private ParseObject car;
    private ParseObject driver;

    //Gets

    public LatLng getStartLocation(){
        return new LatLng(trip.getParseGeoPoint("startLocation").getLatitude(),
                trip.getParseGeoPoint("startLocation").getLongitude());
    }

    /**
     * The drop-off point is preferred over endLocationObj, and each is read as a map with
     * "latitude" and "longitude" Double values. If neither key exists, the empty map yields null
     * coordinates, which cannot be unboxed for LatLng.
     */
    public LatLng getEndLocation() {
        HashMap<String, Double> endLocation = new HashMap<String, Double>();
        if (trip.has("dropOffLocation")){
            endLocation = (HashMap<String, Double>)trip.get("dropOffLocation");
        }else if(trip.has("endLocationObj")){
            endLocation = (HashMap<String,Double>)trip.get("endLocationObj");
        }
        return new LatLng(endLocation.get("latitude"), endLocation.get("longitude"));
    }

    public String getCategory(){
        return trip.getString("tipo");
    }

    public ParseObject getTrip() {
        return trip;
    }

    public void setTrip(ParseObject trip) {
        this.trip = trip;
    }

    public String getPhone(){
        return getCar().getString("telefono");
    }

    public String getPlates(){
        return getCar().getString("placas");
    }

    public String getCarMake() {
        return getCar().getString("carMake");
    }

    public String getDriverName(){
        return getCar().getString("chofer");
    }

    public LatLng getLocation(){
        return new LatLng(getCar().getParseGeoPoint("location").getLatitude(),
                getCar().getParseGeoPoint("location").getLongitude());
    }

    public void setCarLocation(double latitude, double longitude){
        ParseGeoPoint geoPoint = new ParseGeoPoint();
        geoPoint.setLatitude(latitude);
        geoPoint.setLongitude(longitude);
        // Changes only the car object held here; nothing in this class saves it.
        getCar().put("location", geoPoint);
    }


    public float getCourse() {
        // The course is stored as text, so "90.5" gives 90.5f and a non-numeric value throws
        // NumberFormatException.
        return Float.parseFloat(getCar().getString("course"));
    }

    public ParseObject getCar() {
        return car;
    }

    public void setCar(ParseObject car) {
        this.car = car;
    }

    public void setDriver(ParseObject driver) {
        this.driver = driver;
    }
}
