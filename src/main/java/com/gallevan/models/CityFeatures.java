/*
 * Parse-backed record of a city's features: its main category, car and eco flags, and a center
 * point. getDistanceFromCenter combines the stored center with the pin location taken from
 * MapHandler. A status field kept only in memory is observable: each setStatus call sends the old
 * and new value to every registered PropertyChangeListener under the name in CITYFEATURES.
 */
package com.gallevan.models;

import com.gallevan.control.MapHandler;
import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

@ParseClassName("CityFeatures")
public class CityFeatures extends ParseObject {
	private List<PropertyChangeListener> listener = new ArrayList<PropertyChangeListener>();
	/**
	 * A plain Java field, not a Parse key, so it is neither read with getString nor saved with the
	 * object.
	 */
	String status;
	public static final String CITYFEATURES = "cityFeatures";



	public String getMainCategory() {
		return getString("mainCategory");
	}

	/**
	 * Returns the distance in kilometres from the stored "center" point to
	 * the current map pin.
	 */
	public double getDistanceFromCenter() {
		// Rebuilds the pin as a ParseGeoPoint so the library's distance method can be used.
		ParseGeoPoint currentLocation = new ParseGeoPoint(MapHandler.getPinLocation().latitude,MapHandler.getPinLocation().longitude);
		return getParseGeoPoint("center").distanceInKilometersTo(currentLocation);
	}
	
	public boolean getCar() {
		return getBoolean("car");
	}
	
	public boolean getEco() {
		return getBoolean("eco");
	}

	public void setStatus(String newStatus) {
		String oldStatus = status;
		status = newStatus;
		// Listeners get the old and new values; on the first call the old value is null, because
		// status starts unset.
		notifyListeners(this, CITYFEATURES, oldStatus, newStatus);
	}
	/**
	 * Every event names this instance as its source, whatever object is passed in.
	 */
	private void notifyListeners(Object object, String property, String oldValue, String newValue) {
		for (PropertyChangeListener changeListener : listener) {
			changeListener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
		}
	}
	public void addChangeListener(PropertyChangeListener newListener) {
		listener.add(newListener);
	}
}
