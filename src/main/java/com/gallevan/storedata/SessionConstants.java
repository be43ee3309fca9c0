package com.gallevan.storedata;

import android.content.Context;

/**
 * Clase utilizada para administrar las variables constantes del sistema de cache
 */

class SessionConstants {
     /**
      * These are preference keys. Renaming one makes earlier stored values read as the default
      * false.
      */
     static final String SUPER_DISPATCHER = "SUPER_DISPATCHER";
     static final String TRIP_SHARE_STATUS = "TRIP_SHARE_STATUS";

    // Shared Preferences
     static final String PREF_NAME = "USER_APP_SHARED_PREFERENCES";

    // Shared Preferences mode
     static final int PRIVATE_MODE = Context.MODE_PRIVATE;
}
