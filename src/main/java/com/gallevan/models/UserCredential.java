/*
 * Holds an email, username and password, plus two observed strings, log status and log password,
 * in one shared instance reached through getInstance. Only setLogStatus and setLogPassword notify
 * listeners; the plain setters change their fields silently. Listeners stay registered until they
 * are removed, or until reset or resetListener swaps in a fresh list.
 */
package com.gallevan.models;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding the user's credentials and log status.
 */

public class UserCredential {

    //Keys
    public static final String LOGPASSWORD="logPassword";
    public static final String LOGSTATUS="logStatus";

    //Singleton
    private static UserCredential userCredential = new UserCredential();

    //Attributes
    private String email, username, password;
    private String logStatus;
    private String logPassword;
    private List<PropertyChangeListener> listener = new ArrayList<PropertyChangeListener>();

    //Construct
    public UserCredential(){
        email = "";
        username = "";
        password = "";
        logStatus = "";
        logPassword = "";
    }

    public static UserCredential getInstance(){
        if(userCredential == null){
            userCredential = new UserCredential();
        }
        return userCredential;
    }

    //Notifiers
    protected void notifyListeners(Object object, String property, String oldValue, String newValue) {
        // Listeners run in the order they were added and are called even when the old and new
        // values are equal, always with this instance as the source. They must not add or remove
        // listeners inside the callback, since the loop walks the live list.
        for (PropertyChangeListener changeListener : listener) {
            changeListener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }

    public void addChangeListener(PropertyChangeListener newListener) {
        listener.add(newListener);
    }

    public void removeChangeListener(PropertyChangeListener oldListener) {
        listener.remove(oldListener);
    }

    //Functions

    public void reset() {
        email = "";
        username = "";
        password = "";
        logStatus = "";
        logPassword = "";
        // Replacing the list drops every listener, and none of them hears that the values were
        // cleared.
        listener = new ArrayList<PropertyChangeListener>();
    }

    public void resetListener() {
        listener = new ArrayList<PropertyChangeListener>();
    }

    //Observers
    public void setLogStatus(String logStatus){
        String old = this.logStatus;
        this.logStatus = logStatus;
        notifyListeners(this, LOGSTATUS, old, logStatus);
    }

    public void setLogPassword(String logPassword){
        String old = this.logPassword;
        this.logPassword = logPassword;
        notifyListeners(this, LOGPASSWORD, old, logPassword);
    }

    //Getters and Setters
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
