/*
 * Parse-registered object that also keeps a payment status string in an ordinary Java field and
 * tells registered PropertyChangeListeners whenever setPaymentStatus replaces it. The status is
 * never written with put, so it lives only in this in-memory instance.
 */
package com.gallevan.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Parse model for the class PaymentDetails
 */

@ParseClassName("PaymentDetails")
public class PaymentDetails extends ParseObject {

    //Key
    public static final String PAYMENTDETAILS = "paymentDetails";

    private String paymentStatus;
    private List<PropertyChangeListener> listener = new ArrayList<PropertyChangeListener>();

    public void setPaymentStatus(String paymentStatus){
        String old = this.paymentStatus;
        this.paymentStatus = paymentStatus;
        // Listeners are called even when the new status equals the old one, and the event carries
        // the property name "paymentDetails".
        notifyListeners(this, PAYMENTDETAILS, old, paymentStatus);
    }

    private void notifyListeners(Object object, String property, String oldValue, String newValue) {
        for (PropertyChangeListener changeListener : listener) {
            changeListener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }

    public void addChangeListener(PropertyChangeListener newListener) {
        listener.add(newListener);
    }
}
