/*
 * Runs process-wide setup once when the application starts: registers the Parse subclasses,
 * initializes Parse with the app id, client key and server from string resources, and builds the
 * PubNub client that the rest of the app gets through getPubnub.
 */
package com.gallevan.init;

import android.app.Application;

import com.gallevan.R;
import com.gallevan.models.CityFeatures;
import com.gallevan.models.PaymentDetails;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.pubnub.api.Pubnub;

/**
 * Application class: sets up Parse and the PubNub client once, from the settings in res/values.
 */
public class App extends Application {

    private static Pubnub pubnub;

    @Override
    public void onCreate() {
        super.onCreate();
        // Subclasses are registered before Parse.initialize, as the Parse SDK requires.
        ParseObject.registerSubclass(CityFeatures.class);
        ParseObject.registerSubclass(PaymentDetails.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        pubnub = new Pubnub(getString(R.string.pubnub_publish_key), getString(R.string.pubnub_subscribe_key));
        pubnub.setOrigin(getString(R.string.pubnub_origin));
        pubnub.setDomain(getString(R.string.pubnub_domain));
        pubnub.setCacheBusting(false);
    }

    /**
     * Null until onCreate has run.
     */
    public static Pubnub getPubnub() {
        return pubnub;
    }

    /**
     * Links this device's installation to the user that just signed in, so pushes reach them.
     */
    public void registerUser() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("user", ParseUser.getCurrentUser());
        // Saved in the background; a failure is not reported to the caller.
        installation.saveInBackground();
    }
}
