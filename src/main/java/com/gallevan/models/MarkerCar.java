/*
 * Wraps a Parse car object and the map marker drawn for it. setMarker picks an icon from
 * MapHandler's current car category and places a marker at the car's stored location and course.
 * It keeps the returned Marker for later use through getMarker. The image field is separate state
 * that is only stored and returned.
 */
package com.gallevan.models;

import android.content.Context;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseObject;

public class MarkerCar {

	private ParseObject parseCar;
	private Marker marker;
	private int image;
	
	public MarkerCar(ParseObject parseCar){
		this.parseCar = parseCar;
	}

	public LatLng getLocation(){
	
		// The car object must carry a location geo point; both coordinates come from it.
		return new LatLng(parseCar.getParseGeoPoint("location").getLatitude(), 
				parseCar.getParseGeoPoint("location").getLongitude());
	}
	public float getRotation(){
		try{
			// course is stored as a string and becomes the marker rotation in degrees; a missing
			// or non-numeric value falls back to 0.
			return Float.parseFloat(parseCar.getString("course"));
		}catch(Exception e){

			return 0f;
		}
	}
	public Marker getMarker(){
		return marker;
	}
	
	public void setMarker(GoogleMap googleMap, Context context){
		int imageId ;
		// eco and mkt share the eco icon; any other category uses the generic carpin pin.
		switch (MapHandler.getInstance().getCarCategory()){
			case "car":
				imageId = R.drawable.coches_city;
				break;
			case "eco":
			case "mkt":
				imageId = R.drawable.coches_eco;
				break;
			case "suv":
				imageId = R.drawable.coches_suv;
				break;
			default:
				imageId = R.drawable.carpin;
		}

		// Added with alpha 0, so the marker starts invisible until its alpha changes; it is handed
		// to vanishMarker straight after.
		marker = googleMap.addMarker(new MarkerOptions()
												.position(getLocation())
												.draggable(false)
			            						.icon(BitmapDescriptorFactory.fromResource(imageId))
			            						.rotation(getRotation())
			            						.alpha(0)
		            						);
		MapHandler.getInstance().vanishMarker(marker,0,1, false);	
	}
	
	/**
	 * setMarker picks its icon from the category, not from this stored value.
	 */
	public void setImage(int image){
		this.image = image;
	}
	
	public int getImage(){
		
		return image;
	}

	public ParseObject getParseCar() {
		return parseCar;
	}

}
