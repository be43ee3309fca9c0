/*
 * Single shared record of the ride request being built. It holds pickup and destination
 * coordinates and addresses, the category, payment method, driver note and user id, message texts,
 * and flags for looking for a driver, being out of the service area, having no cars, and
 * long-distance confirmation. orderStatus and newLocationStatus are observable: whenever either is
 * set, every registered PropertyChangeListener is told under the name in ORDERSTATUS or
 * NEWLOCATIONSTATUS. Every other field is a plain getter and setter. All callers share the
 * instance from getInstance, so values remain until they are overwritten.
 */
package com.gallevan.models;

import com.google.android.gms.maps.model.LatLng;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class Order {
	public static final String ORDERSTATUS = "orderStatus";
	/**
	 * Shared by both observable properties; listeners are called in registration order, and one
	 * added twice is called twice.
	 */
	private List<PropertyChangeListener> listener = new ArrayList<PropertyChangeListener>();
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	private static Order control;
	private String orderStatus;
	private String userId;
	private String category;
	/**
	 * Address, note and payment fields start as empty strings; category, user id, both statuses,
	 * both coordinates and the message texts start as null.
	 */
	private String pickupAddress = "";
	private String destinationAddress = "";
	private String noteToDriver = "";
	private String paymentMethod = "";
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public static final String NEWLOCATIONSTATUS = "newLocationStatus";
	private String newLocationStatus;
	private LatLng locDestination;
	private LatLng locPickUp;
	/**
	 * Read by setOrderStatus; while true, it overrides any status passed in.
	 */
	private boolean lookingForDriver = false;
	private boolean outOfServiceArea = false;
	private boolean notAvailableCars = false;
	private String lookingForDriverMessage = null;
	private String  obtainCarErrorMessage;
	private boolean longDistanceEverConfirmed = false;

	/**
	 * Created on the first call and returned unchanged afterwards; the check is not synchronized.
	 */
	public static Order getInstance(){
		if(control == null){
			control = new Order();
		}
		return control;
	}

	public void setLookingForDriverMessage(String message){
		lookingForDriverMessage = message;
	}
	public String getLookingForDriverMessage(){
		return lookingForDriverMessage;
	}

	public void setObtainCarErrorMessage(String message){
		obtainCarErrorMessage = message;
	}
	public String getObtainCarErrorMessage(){
		return obtainCarErrorMessage;
	}
	public boolean getLookingForDriver(){
		return lookingForDriver;
	}
	public void setLookingForDriver(boolean lookingForDriver){
		this.lookingForDriver =lookingForDriver;
	}
	public boolean getOutOfServiceArea(){
		return outOfServiceArea;
	}
	public void setOutOfServiceArea(boolean areaStatus){
		this.outOfServiceArea = areaStatus;
	}
	public boolean getNotAvailableCars(){
		return notAvailableCars;
	}
	public void setNotAvailableCars(boolean availableCars){
		this.notAvailableCars = availableCars;
	}
	public boolean isLongDistanceEverConfirmed() {
		return longDistanceEverConfirmed;
	}

	public void setLongDistanceEverConfirmed(boolean longDistanceEverConfirmed) {
		this.longDistanceEverConfirmed = longDistanceEverConfirmed;
	}

	public LatLng getLocPickUp() {
		return locPickUp;
	}

	public void setLocPickUp(LatLng locPickUp) {
		this.locPickUp = locPickUp;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getNoteToDriver() {
		return noteToDriver;
	}

	public void setNoteToDriver(String noteToDriver) {
		this.noteToDriver = noteToDriver;
	}

	public String getPickupAddress(){
		return pickupAddress;
	}
	public void setPickupAddress(String address){
		this.pickupAddress = address;
	}

	public void setOrderStatus(String newStatus) {
		String storedStatus;
		// While lookingForDriver is true, the requested status is replaced. Example: with the flag
		// set, setOrderStatus("X") stores and reports LOOKING_FOR_DRIVER; once the flag is
		// cleared, the same call stores X.
		if(lookingForDriver){
			storedStatus = "LOOKING_FOR_DRIVER";
		}else{
			storedStatus = newStatus;
		}
		String oldStatus = orderStatus;
		orderStatus = storedStatus;
		// The event carries the previous stored value, which is null on the first call, and it is
		// sent even if nothing changed.
		notifyListeners(this, ORDERSTATUS, oldStatus, storedStatus);
	}

	/**
	 * Every event names this instance as its source, whatever object is passed in.
	 */
	protected void notifyListeners(Object object, String property, String oldValue, String newValue) {
		for (PropertyChangeListener changeListener : listener) {
			changeListener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
		}
	}

	public void addChangeListener(PropertyChangeListener newListener) {
		listener.add(newListener);
	}

	public LatLng getLocDestination() {
		return locDestination;
	}
	public void setLocDestination(LatLng locDestination) {
		this.locDestination = locDestination;
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}
	public void setDestinationAddress(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}

	/**
	 * Replaces the listener list, dropping all registrations, while the stored order data stays as
	 * it is.
	 */
	public void resetListener(){
		listener = new ArrayList<PropertyChangeListener>();
	}
	/**
	 * Uses the same listener list as orderStatus, so each listener has to check the event's
	 * property name to tell the two apart. The first call reports an old value of null.
	 */
	public void setNewLocationStatus(String newStatus){
		String oldStatus = newLocationStatus;
		newLocationStatus = newStatus;
		notifyListeners(this, NEWLOCATIONSTATUS, oldStatus, newLocationStatus);
	}
}
