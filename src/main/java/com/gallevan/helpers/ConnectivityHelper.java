/*
 * Stores the Context given to its constructor and exposes nothing else.
 */
package com.gallevan.helpers;

import android.content.Context;

public class ConnectivityHelper {

    private Context context;

    public ConnectivityHelper(Context context){
        this.context = context;
    }

}
