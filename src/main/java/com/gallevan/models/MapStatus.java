/*
 * Process-wide holder of a car status string. Each time the status is set, registered
 * PropertyChangeListeners are told under the name in CARSTATUS. getInstance returns the one
 * instance created when the class loads.
 */
package com.gallevan.models;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class MapStatus {
	private List<PropertyChangeListener> listener = new ArrayList<PropertyChangeListener>();
	/**
	 * Starts as "" rather than null, so the first event's old value is that empty string.
	 */
	private String carStatus = "";
	private static final String Tag = "MapStatus";
	private static  MapStatus mapStatus =  new MapStatus();

	public static MapStatus getInstance(){
		if(mapStatus == null){
			mapStatus =  new MapStatus();
		}
		return MapStatus.mapStatus;
	}
	public static final String CARSTATUS = "carStatus";
	public void setCarStatus(String newCarStatus){
		String oldCarStatus = carStatus;
		carStatus = newCarStatus;
		// Listeners are called even when the new value equals the old one, since propertyChange is
		// invoked directly with no filtering.
		notifyListeners(this, CARSTATUS, oldCarStatus, newCarStatus);

	}
	private void notifyListeners(Object object, String property, String oldValue, String newValue) {
		for (PropertyChangeListener changeListener : listener) {
			// Listeners run in registration order, and one added twice is called twice.
			changeListener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
		}
	}
	public void addChangeListener(PropertyChangeListener newListener) {
		listener.add(newListener);
	}

	/**
	 * Drops every listener but keeps the current carStatus value.
	 */
	public void reset(){
		listener = new ArrayList<PropertyChangeListener>();
	}
}
