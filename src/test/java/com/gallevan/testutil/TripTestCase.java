/*
 * Brings each trip test to the pickup screen as a freshly signed-up user. @Before fixes
 * permissions and location, binds PubNubService, clears the TripHandler and Order singletons and
 * signs up through Backend. It then lets LoadingActivity start MainActivity and waits for the
 * pickup panel and the user's channel. Tests call requestTrip, requestTripOnRoute or onBoard, each
 * building on the one before, and requestTrip records tripId for storedTrip and storedCar.
 * releaseTrip rejects the trip with the user's session, which AppTestCase's Parse teardown ends
 * only afterwards.
 */
package com.gallevan.testutil;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.activities.LoadingActivity;
import com.gallevan.activities.MainActivity;
import com.gallevan.control.MapHandler;
import com.gallevan.control.TripHandler;
import com.gallevan.fragments.OnRouteOnBoardDoneFragment;
import com.gallevan.fragments.SelectPickUpLocationFragment;
import com.gallevan.init.App;
import com.gallevan.models.Order;
import com.gallevan.services.PubNubService;
import com.parse.ParseCloud;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the trip tests: a new user opens the app through LoadingActivity and reaches the pickup
 * screen with its PubNubService bound; the user then asks for a car, which the dispatcher stand-in
 * assigns over PubNub. The trip is released after each test so its car is free again.
 */
public abstract class TripTestCase extends AppTestCase {

    /**
     * Every request uses this drop-off; requestTrip chooses only the pickup.
     */
    protected static final double DROP_LAT = 19.4400, DROP_LON = -99.1400;
    protected Application app;
    protected PubNubService pubNub;
    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;
    /**
     * Set by requestTrip. While it is null, releaseTrip only shuts PubNub down.
     */
    protected String tripId;

    @Before
    public void openAppAsNewUser() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front so no request for them interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(19.4326);
        here.setLongitude(-99.1332);
        // The device's last known GPS fix, the same point pastTrip uses as its start location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The service is bound before any activity starts, so MainActivity's bindService receives
        // this instance.
        pubNub = bindPubNubService();
        // TripHandler and Order are singletons that outlive a test, so their trip and flags are
        // cleared here.
        TripHandler.getInstance().setTrip(null);
        Order.getInstance().setLookingForDriver(false);
        Order.getInstance().setOutOfServiceArea(false);

        // Signs the app's Parse in as the new user before LoadingActivity starts.
        Backend.newUser("Persona");
        final LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // A one-slot array lets the lambda hand out the intent it captures.
        final Intent[] next = new Intent[1];
        Wait.until("LoadingActivity to open MainActivity", () -> {
            // Each try advances the main looper by 100 ms, so posts that LoadingActivity delays
            // get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (next[0] = shadowOf(loading).getNextStartedActivity()) != null;
        });
        // The intent LoadingActivity asked for is only recorded, so MainActivity is built here
        // from it.
        mainController = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        main = mainController.get();
        Wait.until("the pickup screen", () -> panel() instanceof SelectPickUpLocationFragment);
        final String userId = ParseUser.getCurrentUser().getObjectId();
        // PubNubService must be subscribed to the channel named by the user's objectId before a
        // request is made.
        Wait.until("the user's channel", () -> Arrays.asList(pubNub.getSubscribedChannels()).contains(userId));
        Thread.sleep(1000); // the client's first subscribe call to the relay takes its time token
    }

    /** Asks for a car with a drop-off, as the app's obtainCar does with the user's session. */
    protected void requestTrip(String category, double lat, double lon) throws Exception {
        // These maps mirror the parameters obtainCar receives from the app.
        HashMap<String, Object> pickup = new HashMap<>(), drop = new HashMap<>(), pay = new HashMap<>(), p = new HashMap<>();
        pickup.put("lat", lat);
        pickup.put("lon", lon);
        drop.put("lat", DROP_LAT);
        drop.put("lon", DROP_LON);
        pay.put("method", "efectivo");
        p.put("customerLocation", pickup);
        p.put("dropOffLocation", drop);
        p.put("category", category);
        p.put("paymentMethod", pay);
        p.put("pickupAddress", "PLAZA DE LA CONSTITUCION");
        p.put("dropoffAddress", "ALAMEDA CENTRAL");
        // The pickup and destination steps leave the addresses shown on the request panel.
        MapHandler.getInstance().setFrontPickUpAddress("PLAZA DE LA CONSTITUCION");
        MapHandler.getInstance().setFrontDropOffAddress("ALAMEDA CENTRAL");
        MapHandler.getInstance().setFlagDropOff(true);
        // The call runs synchronously with the current user's session and throws ParseException on
        // failure.
        HashMap<String, Object> answer = ParseCloud.callFunction("obtainCar", p);
        // The answer's "data" map must hold tripId, otherwise this line throws.
        tripId = ((HashMap<?, ?>) answer.get("data")).get("tripId").toString();
    }

    /** A trip the dispatcher stand-in gave a car: the app shows it on route. */
    protected void requestTripOnRoute() throws Exception {
        // The pickup is 0.0004° of latitude and 0.0008° of longitude away from the device
        // location, roughly 100 m.
        requestTrip("car", 19.4330, -99.1340);
        // On route means the panel shows the plates and PubNubService also listens on the channel
        // named by tripId.
        Wait.until("the trip on route", () -> panel() instanceof OnRouteOnBoardDoneFragment && view(R.id.textViewPlates) != null
                && Arrays.asList(pubNub.getSubscribedChannels()).contains(tripId));
        Thread.sleep(1000); // as for the user's channel
    }

    /** The trip on route, then on board once the driver starts it. */
    protected void onBoard() throws Exception {
        requestTripOnRoute();
        // The driver's startingTrip action, sent through Backend, moves the trip on board.
        Backend.driver(tripId, "startingTrip");
        Wait.until("the on-board panel", () -> main.getString(R.string.aBordo).equals(text(R.id.lblStatusTrip)));
    }

    @After
    public void releaseTrip() {
        // The PubNub client is shut down in every test, even one that never requested a trip.
        App.getPubnub().shutdown();
        if (tripId == null) return;
        // The trip is rejected while the user's session still holds. A trip that already ended
        // makes the call throw, and the exception is ignored.
        try {
            HashMap<String, Object> p = new HashMap<>();
            p.put("id", tripId);
            ParseCloud.callFunction("tripUserReject", p);
        } catch (Exception ended) {
            // the trip is over already
        }
    }

    protected Fragment panel() {
        // Returns null until a panel is attached.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder);
    }

    /** A view of the panel shown now. */
    protected View view(int id) {
        Fragment panel = panel();
        // Returns null when there is no panel, the panel has no view yet, or no view has that id.
        return panel == null || panel.getView() == null ? null : panel.getView().findViewById(id);
    }

    protected String text(int id) {
        // Throws NullPointerException when the view is missing and ClassCastException when it is
        // not a TextView.
        return ((TextView) view(id)).getText().toString();
    }

    /** The stored row of the trip. */
    protected JSONObject storedTrip() throws Exception {
        // The row is read with the master key, so the trip's ACL cannot hide it. getJSONObject(0)
        // throws JSONException when tripId matches no row.
        return Backend.find("Viajes", new JSONObject().put("objectId", tripId)).getJSONObject(0);
    }

    /** The stored car of the trip. */
    protected JSONObject storedCar() throws Exception {
        JSONObject trip = storedTrip();
        // The car's class is taken from the trip's carClass field, so cars of any class are found
        // the same way.
        return Backend.find(trip.getString("carClass"), new JSONObject().put("objectId", trip.getString("carId"))).getJSONObject(0);
    }
}
