/*
 * Shared holder for a status string and an app version string, each reported to
 * PropertyChangeListeners when set through its setter. Listeners are kept until they are removed,
 * or until reset or resetListener replaces the list.
 */
package com.gallevan.models;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding the user's status and app version.
 */

public class UserStatus {

    //Keys
    public static final String STATUS = "status";
    public static final String APPVERSION = "appVersion";

    //Singleton
    private static UserStatus userStatus = new UserStatus();

    //Attributes
    private String status, appVersion;
    private List<PropertyChangeListener> listener = new ArrayList<PropertyChangeListener>();

    //Construct
    public UserStatus(){
        status = "";
        appVersion = "";
    }

    public static UserStatus getInstance(){
        if(userStatus == null){
            userStatus = new UserStatus();
        }
        return userStatus;
    }

    //Functions
    public void reset() {
        status = "";
        appVersion = "";
        // Clearing the fields here raises no events, and because the list is new, earlier
        // listeners never hear of the change.
        listener = new ArrayList<PropertyChangeListener>();
    }

    //Notifiers
    public void addChangeListener(PropertyChangeListener newListener) {
        listener.add(newListener);
    }

    public void removeChangeListener(PropertyChangeListener oldListener) {
        listener.remove(oldListener);
    }


    /**
     * Runs listeners in the order they were added, with this instance as the source, and calls
     * them even when the old and new values match. They must not add or remove listeners during
     * the call.
     */
    private void notifyListeners(Object object, String property, String oldValue, String newValue) {
        for (PropertyChangeListener changeListener : listener) {
            changeListener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }

    public void resetListener() {
        listener = new ArrayList<PropertyChangeListener>();
    }

    //Observers
    public void setStatus(String status){
        String old = this.status;
        this.status = status;
        notifyListeners(this, STATUS, old, status);
    }

    public void setAppVersion(String appVersion) {
        String old = this.appVersion;
        this.appVersion = appVersion;
        // The first call after construction or reset reports an empty old version to listeners.
        notifyListeners(this, APPVERSION, old, appVersion);
    }
}
