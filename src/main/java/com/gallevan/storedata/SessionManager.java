package com.gallevan.storedata;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sistema de cache compartido de la aplicación.
 * Se utiliza como un "LocalStorage"
 */

public class SessionManager {
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;


    public SessionManager(Context context) {
        sharedPreferences = context.getSharedPreferences(SessionConstants.PREF_NAME, SessionConstants.PRIVATE_MODE);
        // One editor is kept and shared by every setter. commit writes synchronously, and its
        // success result is ignored.
        editor = sharedPreferences.edit();
    }


    //Super dispatcher getter and setters
    public void setSuperDispatcherConfig(boolean status) {
        this.editor.putBoolean(SessionConstants.SUPER_DISPATCHER, status);
        this.editor.commit();
    }

    public boolean getSuperDispatcher() {
        // Returns false when the value was never set or the preferences were cleared.
        return sharedPreferences.getBoolean(SessionConstants.SUPER_DISPATCHER, false);
    }


    //Trip share status setter and getter
    public void setTripShareStatus(boolean shareTrip) {
        this.editor.putBoolean(SessionConstants.TRIP_SHARE_STATUS, shareTrip);
        this.editor.commit();
    }

    public boolean getTripShareStatus() {
        return sharedPreferences.getBoolean(SessionConstants.TRIP_SHARE_STATUS, false);
    }


}
