/*
 * Holds payment-card state for the current user: card data in several forms, the selected and
 * to-be-deleted card ids, the last four digits and the card type. Only paymentStatus is
 * observable: each setPaymentStatus call sends the old and new value to registered
 * PropertyChangeListeners under the name in PAYMENTSTATUS. The class creates no shared instance
 * itself; every other field is a plain setter or getter.
 */
package com.gallevan.models;

import com.parse.ParseObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class PaymentData {
	private JSONArray arrayCards;
	/**
	 * Starts as an empty string, so the first notification's old value is that empty string rather
	 * than null.
	 */
	private String paymentStatus = "";
	private List<PropertyChangeListener> listener = new ArrayList<PropertyChangeListener>();
	public static final String PAYMENTSTATUS = "paymentStatus";
	private String last4;
	private String deleteCardId;
	private String deleteCardIdStripe;
	private String cardId;
	private List<ParseObject> cardList;
	/**
	 * Kept as a list of key-value maps; getUserCards returns the same list object that
	 * setUserCards stored.
	 */
	private ArrayList<HashMap<String, Object>> cards;
	private String cardType;

	/**
	 * Every event names this instance as its source, whatever object is passed in, and listeners
	 * run in registration order.
	 */
	protected void notifyListeners(Object object, String property, String oldValue, String newValue) {
		for (PropertyChangeListener changeListener : listener) {
			changeListener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
		}
	}

	public void addChangeListener(PropertyChangeListener newListener) {
		listener.add(newListener);
	}

	/**
	 * Removes the first registration that equals the given listener; if it was added twice, one
	 * copy stays.
	 */
	public void removeChangeListener(PropertyChangeListener oldListener) {
		listener.remove(oldListener);
	}

	public void setPaymentStatus(String status){
		String oldPaymentStatus = paymentStatus;
		// Listeners are notified even when the status equals its previous value.
		paymentStatus = status;
		notifyListeners(this, PAYMENTSTATUS, oldPaymentStatus, status);
	}
	public void setCardList(List<ParseObject> cardList){
		this.cardList = cardList;
	}
	public void setUserCards(ArrayList<HashMap<String, Object>> cards){
		this.cards = cards;
	}
	public ArrayList<HashMap<String, Object>> getUserCards(){
		return cards;
	}
	/**
	 * Clears listeners only; cards, ids and the status keep their values.
	 */
	public void reset(){
		listener = new ArrayList<PropertyChangeListener>();
	}
	public void setArrayCards(JSONArray arrayCards){
		this.arrayCards = arrayCards;
	}
	public String getDeleteCardId() {
		return deleteCardId;
	}
	public void setDeleteCardId(String deleteCardId) {
		this.deleteCardId = deleteCardId;
	}
	public void setDeleteCardIdStripe(String deleteCardIdStripe){
		this.deleteCardIdStripe = deleteCardIdStripe;
	}
	public String getLastFourDigit() {
		return last4;	
	}
	public void setLastFourDigit(String last4){
		this.last4 = last4;
	}
	public void setCardId(String cardId){
		this.cardId = cardId;
	}
	public String getCardId(){
		return cardId;
	}
	public String getCardType() {
		return cardType;
	}
	public void setCardType(String newcardType) {
		cardType = newcardType;
	}

}
