/*
 * Drives the rider's request flow in MainActivity against a live test backend. Each test makes a
 * backend user, clears the order, trip, map and payment singletons, fakes a GPS fix and a geocoder
 * answer, then builds the activity. Progress is awaited with waitFor, which advances the main
 * looper and runs any address-lookup services started meanwhile. Outcomes are read from view
 * texts, the fragment in the holder, dialogs and the user's Viajes rows. After each test, the
 * user's trips that are still active are cancelled.
 */
package com.gallevan.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.gallevan.control.PaymentHandler;
import com.gallevan.control.TripHandler;
import com.gallevan.fragments.CustomDialogFragment;
import com.gallevan.fragments.OnRouteOnBoardDoneFragment;
import com.gallevan.fragments.SelectPickUpLocationFragment;
import com.gallevan.fragments.StepsObtainCarFragment;
import com.gallevan.intents.FetchAddressIntentService;
import com.gallevan.models.MarkerCar;
import com.gallevan.models.Order;
import com.gallevan.storedata.SessionManager;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.TestGeocoder;
import com.gallevan.testutil.Wait;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseCloud;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Address lookups are answered by TestGeocoder, which each test primes through TestGeocoder.answer
 * before the lookup it expects.
 */
@Config(shadows = TestGeocoder.class)
public class RequestRideTest extends AppTestCase {

    /**
     * The default device position; the far pickups and destinations in the tests are offsets from
     * it.
     */
    private static final double LAT = 19.4326, LON = -99.1332;

    private Application app;
    private MainActivity main;
    private ParseUser user;

    /** MainActivity as LoadingActivity starts it for a "libre" user, the device at lat, lon. */
    private void start(double lat, double lon) throws Exception {
        // Runs the rest of the lifecycle in launch order; passing null to postCreate means there
        // is no saved state.
        create(lat, lon).start().postCreate(null).resume().visible();
    }

    private ActivityController<MainActivity> create(double lat, double lon) throws Exception {
        // Each call makes a new "Persona" user, so no trips, balance or cards carry over between
        // tests.
        return create(lat, lon, Backend.newUser("Persona"));
    }

    private ActivityController<MainActivity> create(double lat, double lon, ParseUser who) throws Exception {
        // trips() and cancelActiveTrips read this field, so it must be set before either runs.
        user = who;
        app = RuntimeEnvironment.getApplication();
        // As in a new process: the order, trip, map and payment singletons are made anew.
        for (Class<?> singleton : new Class<?>[] {Order.class, TripHandler.class, MapHandler.class, PaymentHandler.class}) {
            // Each of these classes must have a static field named control; if one lacks it,
            // getDeclaredField throws and the test fails here.
            Field control = singleton.getDeclaredField("control");
            control.setAccessible(true);
            control.set(null, null);
        }
        // Location and phone permissions are granted before the activity asks for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        // The fix carries the current time and is handed to the shadow LocationManager as the
        // device's position.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
        // The first lookup of the device position gets this street; the screen shows it as "Av.
        // Juárez 10", which the tests wait for.
        TestGeocoder.answer("Avenida Juárez", "10", lat, lon);
        bindPubNubService();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("extra", "libre")).create();
        main = c.get();
        return c;
    }

    /**
     * Waits on the main looper, its clock going on with the real one (camera moves end), running
     * the address lookups the screen starts as Android would.
     */
    private void waitFor(String what, Callable<Boolean> condition) {
        // Wait.until repeats this block until the condition holds; each pass advances the looper
        // clock by 50 ms, so timed camera moves and delayed posts finish.
        Wait.until(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent i;
            // Robolectric records service starts without running them. Starts of
            // FetchAddressIntentService are run right away; other starts are taken off the queue
            // and dropped.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (FetchAddressIntentService.class.getName().equals(i.getComponent().getClassName())) {
                    Robolectric.buildIntentService(FetchAddressIntentService.class, i).create().handleIntent();
                }
            }
            return condition.call();
        });
    }

    private String text(int id) {
        TextView view = main.findViewById(id);
        // A view that is not inflated reads as "", so a wait on it stays false instead of
        // throwing.
        return view == null ? "" : view.getText().toString();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click handler posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A Parse REST pointer to a _User row, the form the where clauses and trip rows use.
     */
    private static JSONObject pointer(String userId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", userId);
    }

    private static JSONObject owned(String userId) throws Exception {
        // An ACL that gives only this user read and write, so the row belongs to that user.
        return new JSONObject().put(userId, new JSONObject().put("read", true).put("write", true));
    }

    /** The user's trips, oldest first. */
    private JSONArray trips() throws Exception {
        // The where clause is JSON and is URL-encoded into the query; ordering by createdAt puts
        // the first trip at index 0.
        return Backend.request("GET", "/classes/Viajes?order=createdAt&where="
                + URLEncoder.encode(new JSONObject().put("usuario", pointer(user.getObjectId())).toString(), "UTF-8"), null).getJSONArray("results");
    }

    /** An eco trip of a user that no dispatcher looks at, as if requested from another phone. */
    private String waitingTrip(String userId, double lat, double lon) throws Exception {
        // The trip is written straight through REST, so the running screen knows nothing of it;
        // only the backend sees it as waiting.
        return Backend.request("POST", "/classes/Viajes", new JSONObject().put("usuario", pointer(userId))
                .put("tripStatus", "No Respondido").put("tipo", "eco").put("pickupAddress", "Av. Juárez 10").put("ciudad", "CDMX")
                .put("startLocation", new JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", lon))
                .put("ACL", owned(userId))).getString("objectId");
    }

    private String status(String tripId) throws Exception {
        return Backend.request("GET", "/classes/Viajes/" + tripId, null).getString("tripStatus");
    }

    private boolean shows(Class<?> fragment) {
        // If the holder has no fragment, isInstance gets null and the result is false.
        return fragment.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder));
    }

    private void confirm() {
        // Clicks the positive button of the newest dialog, so it must follow the action that
        // opened a confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.botonPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cars are shared: a trip left active by a failed test is cancelled as its user would. */
    @After
    public void cancelActiveTrips() throws Exception {
        // No user means the test failed before create(), so there is nothing to cancel.
        if (user == null) return;
        JSONArray all = trips();
        for (int i = 0; i < all.length(); i++) {
            // A substring test on this space-separated list matches "No Respondido", "En Ruta",
            // "Abordo" and "En Cola"; "Cancelado" and "Cancelado NR" are not substrings, so
            // finished trips are left alone.
            if ("No Respondido En Ruta Abordo En Cola".contains(all.getJSONObject(i).getString("tripStatus"))) {
                // tripUserReject is called as the rider would call it, which frees the car for the
                // other tests.
                ParseCloud.callFunction("tripUserReject", Collections.singletonMap("id", all.getJSONObject(i).getString("objectId")));
            }
        }
    }

    private boolean paintedCars(String carClass) {
        // True only if the list is non-empty and every entry is of carClass and has a marker on
        // the map; one CityCars entry among EcoCars makes it false.
        ArrayList<MarkerCar> cars = MapHandler.getInstance().getNewMarkers();
        if (cars == null || cars.isEmpty()) return false;
        for (MarkerCar car : cars) {
            if (!car.getParseCar().getClassName().equals(carClass) || car.getMarker() == null) return false;
        }
        return true;
    }

    /** The user's finger moves the map dy pixels down. */
    private void drag(float dy) {
        // Touches go to the parent of the map fragment's view, the view that receives the user's
        // gestures.
        View map = (View) main.getSupportFragmentManager().findFragmentById(R.id.map).getView().getParent();
        long t = SystemClock.uptimeMillis();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        // The finger goes down at the centre, moves dy pixels down 100 ms later and lifts 200 ms
        // after that; pulling the map down moves the view north, so the pin's latitude grows.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickupPinFollowsTheMapAndShowsTheChosenCategorysCars() throws Exception {
        start(LAT, LON);
        waitFor("the pickup address", () -> text(R.id.textViewPickUpAddress).equals("Av. Juárez 10"));
        JSONObject mine = new JSONObject().put("user", pointer(user.getObjectId()));
        // The god view row keeps the user's position when the opening screen lifts.
        waitFor("the god view saved as the curtain lifts", () -> Backend.find("GodView", mine).length() > 0);
        // The saved latitude must equal the device's, within 1e-6 degrees.
        assertEquals(LAT, Backend.find("GodView", mine).getJSONObject(0).getJSONObject("location").getDouble("latitude"), 1e-6);

        for (int button : new int[] {R.id.ecoCategoryButton, R.id.cityCategoryButton, R.id.mktCategoryButton}) {
            assertEquals(View.VISIBLE, ((View) main.findViewById(button).getParent()).getVisibility());
        }
        // Two seconds of real time let the car lists asked for at start come back, so a later
        // change in the marker list comes from the category click alone.
        long settled = System.currentTimeMillis() + 2000;
        waitFor("the car lists asked for at the start", () -> System.currentTimeMillis() > settled);
        // The comparison is by reference: the wait ends when MapHandler holds a new list object,
        // not when the old one changes.
        Object before = MapHandler.getInstance().getNewMarkers();
        click(main, R.id.selectCategoryButton);
        click(main, R.id.ecoCategoryButton);
        waitFor("the next car list", () -> MapHandler.getInstance().getNewMarkers() != before);
        assertTrue(paintedCars("EcoCars"));
        waitFor("the nearest eco car's minutes", () -> text(R.id.textViewMinutes).matches("\\d+"));

        // The next lookup, for the position 0.001 degrees north, gets a new street.
        TestGeocoder.answer("Avenida Reforma", "222", LAT + 0.001, LON);
        drag(200);
        waitFor("the dragged pickup's address", () -> text(R.id.textViewPickUpAddress).equals("Av. Reforma 222"));
        LatLng pin = MapHandler.getPinLocation();
        assertTrue(pin.latitude > LAT);
        // The pin and the stored pickup must agree, so a drag updates both.
        assertEquals(pin.latitude, MapHandler.getInstance().getPickupLocation().getLatitude(), 1e-9);

        TestGeocoder.answer("Avenida Juárez", "10", LAT, LON);
        // The GPS button moves the pin back to the device fix.
        click(main, R.id.setGPSLocationButton);
        waitFor("the device's address", () -> text(R.id.textViewPickUpAddress).equals("Av. Juárez 10"));
        assertEquals(LAT, MapHandler.getPinLocation().latitude, 1e-9);

        click(main, R.id.selectCategoryButton);
        click(main, R.id.mktCategoryButton);
        // Confirming a pickup in the mkt category shows a product to order instead of a
        // destination step.
        click(main, R.id.setPickupLocationButton);
        waitFor("the product to order", () -> text(R.id.lblPizzaPrice).equals("$149")
                && text(R.id.lblPizzaDescriptor).equals("Pizza grande de pepperoni"));
        // In this category the request button reads "Hacer Pedido".
        assertEquals("Hacer Pedido", text(R.id.setDestinobtn));
    }

    @Test
    public void requestsARideWithANoteAndCancelsItOnRoute() throws Exception {
        ActivityController<MainActivity> c = create(LAT, LON);
        // onCreate stores true until the config answers: false here leaves only the fetched value to set it back.
        new SessionManager(main).setSuperDispatcherConfig(false);
        c.start().postCreate(null).resume().visible();
        waitFor("the pickup address", () -> text(R.id.textViewPickUpAddress).equals("Av. Juárez 10"));
        waitFor("the fetched config", () -> new SessionManager(main).getSuperDispatcher());
        click(main, R.id.selectCategoryButton);
        click(main, R.id.ecoCategoryButton);

        click(main, R.id.setPickupLocationButton);
        waitFor("the drop-off step", () -> text(R.id.setDestinobtn).equals("Elegir este destino"));
        click(main, R.id.rowDestino);
        // Tapping the destination row only records the search activity's intent, so the test
        // builds that activity itself.
        Intent search = shadowOf(main).getNextStartedActivity();
        // The destination is 0.03 degrees north and 0.02 degrees east, about 3.3 km north (0.03 ×
        // 111.32) and 2.1 km east (0.02 × 111.32 × cos 19.43°).
        double dLat = LAT + 0.03, dLon = LON + 0.02;
        TestGeocoder.answer("Avenida Insurgentes Sur", "300", dLat, dLon);
        SearchAddressActivity searchActivity = Robolectric.buildActivity(SearchAddressActivity.class, search).setup().get();
        ((EditText) searchActivity.findViewById(R.id.place_autocomplete_search_input)).setText("Insurgentes 300");
        click(searchActivity, R.id.place_autocomplete_search_button);
        waitFor("the fare", () -> text(R.id.setDestinobtn).startsWith("Pedir Eco ($"));
        // The same cloud function is called with the same endpoints and car type, giving the
        // expected fare on its own.
        JSONObject fare = Backend.call("calculateFare_v2", new JSONObject()
                .put("startLocation", new JSONObject().put("lat", LAT).put("lon", LON))
                .put("endLocation", new JSONObject().put("lat", dLat).put("lon", dLon)).put("carType", "eco"));
        // An estimatedFare of 87, for example, must read "Pedir Eco ($87)".
        assertEquals("Pedir Eco ($" + fare.getJSONObject("data").getInt("estimatedFare") + ")", text(R.id.setDestinobtn));
        // The payment descriptor's second child holds the method, which is cash for a new
        // "Persona" user.
        assertEquals("EFECTIVO", ((TextView) ((ViewGroup) main.findViewById(R.id.PaymentDescriptor)).getChildAt(1)).getText().toString());

        ActivityController<LeaveCommentActivity> comment = Robolectric.buildActivity(LeaveCommentActivity.class,
                new Intent(main, LeaveCommentActivity.class)).setup();
        ((EditText) comment.get().findViewById(R.id.leaveCommentEditText)).setText("Toco el timbre dos veces");
        click(comment.get(), R.id.doneImageView);
        // The comment screen's result is handed to MainActivity by hand, with the request code
        // MainActivity passes on to its note handling.
        main.onActivityResult(544, shadowOf(comment.get()).getResultCode(), shadowOf(comment.get()).getResultIntent());

        click(main, R.id.setDestinobtn);
        waitFor("the trip in the backend", () -> trips().length() == 1);
        JSONObject trip = trips().getJSONObject(0);
        // The note is sent to the backend as noteToDriver on the new trip.
        assertEquals("Toco el timbre dos veces", trip.getString("noteToDriver"));
        assertEquals("eco", trip.getString("tipo"));
        assertEquals("efectivo", trip.getString("tipoPago"));
        // The backend stores the full street name, while the screen shows the short form.
        assertEquals("Avenida Insurgentes Sur 300", trip.getString("dropoffAddress"));
        waitFor("the driver and car on route", () -> shows(OnRouteOnBoardDoneFragment.class)
                && text(R.id.textViewDriverName).length() > 0 && text(R.id.textViewPlates).length() > 0);
        // Once a driver and car show, the backend trip is "En Ruta".
        assertEquals("En Ruta", trips().getJSONObject(0).getString("tripStatus"));

        click(main, R.id.linearCancel);
        confirm();
        // Cancelling on route must set "Cancelado" and bring back the pickup step.
        waitFor("the cancelled trip, back to the pickup", () -> trips().getJSONObject(0).getString("tripStatus").equals("Cancelado")
                && shows(SelectPickUpLocationFragment.class));
    }

    @Test
    public void cancelsTheSearchThenFarAwayWaitsForItsTripAndFindsNoCars() throws Exception {
        ActivityController<MainActivity> c = create(LAT, LON);
        c.start().postCreate(null).resume().visible();
        waitFor("the pickup address", () -> text(R.id.textViewPickUpAddress).equals("Av. Juárez 10"));
        click(main, R.id.selectCategoryButton);
        click(main, R.id.ecoCategoryButton);
        click(main, R.id.setPickupLocationButton);
        // The drop-off pin starts at the pickup, so it resolves to the same address.
        waitFor("the drop-off pin's address", () -> text(R.id.textViewDestinationAddress).equals("Av. Juárez 10"));
        // The first press confirms the destination and shows the fare; the second press asks for
        // the ride.
        click(main, R.id.setDestinobtn);
        waitFor("the fare", () -> text(R.id.setDestinobtn).startsWith("Pedir Eco ($"));
        click(main, R.id.setDestinobtn);
        waitFor("the search for a driver", () -> trips().length() == 1 && shows(StepsObtainCarFragment.class)
                && main.findViewById(R.id.viajeNoRespondidoPanel).getVisibility() == View.VISIBLE);
        click(main, R.id.linearCancel);
        confirm();
        // The trip id is read once here, so the following wait tracks that trip.
        String searched = trips().getJSONObject(0).getString("objectId");
        waitFor("the cancelled search", () -> status(searched).equals("Cancelado") && shows(SelectPickUpLocationFragment.class));
        // Back on the pickup step, the nearest eco car's minutes show again.
        waitFor("the eco cars' minutes", () -> text(R.id.textViewMinutes).matches("\\d+"));

        // 49.8 km west of the centre: in the city, but every eco car is more than 50 km away.
        double farLon = LON - 49.8 / (111.32 * Math.cos(Math.toRadians(LAT)));
        // MainActivity is paused while SearchPickUpActivity is in front and resumed once that
        // search is done, as Android would do.
        c.pause();
        click(main, R.id.pickupLocationPanel);
        TestGeocoder.answer("Carretera Federal", "49", LAT, farLon);
        SearchPickUpActivity searchPickUp = Robolectric.buildActivity(SearchPickUpActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) searchPickUp.findViewById(R.id.place_autocomplete_search_input)).setText("Carretera Federal 49");
        click(searchPickUp, R.id.place_autocomplete_search_button);
        c.resume();
        // With no eco car close enough, the minutes label reads "MÁS DE 10 MINUTOS" instead of a
        // number.
        waitFor("the far pickup without cars", () -> text(R.id.textViewPickUpAddress).equals("Ctra. Federal 49")
                && text(R.id.minLabel).equals("MÁS DE 10 MINUTOS"));
        // The pin is placed exactly at the searched position.
        assertEquals(farLon, MapHandler.getPinLocation().longitude, 1e-9);

        click(main, R.id.setPickupLocationButton);
        TestGeocoder.answer("Carretera Federal", "51", LAT, farLon);
        waitFor("the drop-off pin's address", () -> text(R.id.textViewDestinationAddress).equals("Ctra. Federal 51"));
        click(main, R.id.setDestinobtn);
        waitFor("the fare", () -> text(R.id.setDestinobtn).startsWith("Pedir Eco ($"));

        // Another trip of the same user already waits in the backend, as if it had been made from
        // another phone.
        String other = waitingTrip(user.getObjectId(), LAT, farLon);
        // The click is not followed by idle, so the spinner can be caught while it still shows.
        main.findViewById(R.id.setDestinobtn).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        waitFor("the spinner to go on an answer with no case of its own", () -> !spinner.isShowing());
        // The new request is still stored, so the user has two trips.
        assertEquals(2, trips().length());

        // The other trip is cancelled so the next request is the user's only active one.
        Backend.request("PUT", "/classes/Viajes/" + other, new JSONObject().put("tripStatus", "Cancelado"));
        click(main, R.id.setDestinobtn);
        waitFor("the no-cars dialog", () -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof CustomDialogFragment) && shows(SelectPickUpLocationFragment.class));
        // The third trip, made at the far pickup, ends as "Cancelado NR" when no car is found.
        JSONObject last = trips().getJSONObject(2);
        assertEquals("Cancelado NR", last.getString("tripStatus"));
        assertEquals(farLon, last.getJSONObject("startLocation").getDouble("longitude"), 1e-6);
    }

    @Test
    public void theNearCarTakenByAnotherRiderTheFarOneComesOnceTheLongDistanceFeeIsAccepted() throws Exception {
        // The backend must hold exactly two free eco cars; the first is taken as the near one and
        // the second as the far one.
        JSONArray eco = Backend.find("EcoCars", new JSONObject().put("disponible", true));
        assertTrue("two free eco cars", eco.length() == 2);
        JSONObject near = eco.getJSONObject(0), far = eco.getJSONObject(1);
        double nLat = near.getJSONObject("location").getDouble("latitude"), nLon = near.getJSONObject("location").getDouble("longitude");
        // Kilometres per degree: 111.32 for latitude, scaled by the cosine of the latitude for
        // longitude.
        double kmLat = 111.32, kmLon = 111.32 * Math.cos(Math.toRadians(nLat));
        // dy and dx are the far-to-near offsets in km, north and east.
        double dy = (nLat - far.getJSONObject("location").getDouble("latitude")) * kmLat;
        double dx = (nLon - far.getJSONObject("location").getDouble("longitude")) * kmLon;
        // 4.6 km past the near car, away from the far one: only the near car is within the 5 km a request reaches.
        double lat = nLat + 4.6 * dy / Math.hypot(dx, dy) / kmLat, lon = nLon + 4.6 * dx / Math.hypot(dx, dy) / kmLon;
        start(lat, lon);
        waitFor("the pickup address", () -> text(R.id.textViewPickUpAddress).equals("Av. Juárez 10"));
        click(main, R.id.selectCategoryButton);
        click(main, R.id.ecoCategoryButton);
        // TripHandler must pick the near car as nearest, and the label must still show that it is
        // over 10 minutes away.
        waitFor("the near eco car, more than 10 minutes away", () -> near.getString("objectId").equals(TripHandler.getInstance().nearestCarId)
                && text(R.id.minLabel).equals("MÁS DE 10 MINUTOS"));
        click(main, R.id.setPickupLocationButton);
        waitFor("the drop-off pin's address", () -> text(R.id.textViewDestinationAddress).equals("Av. Juárez 10"));
        click(main, R.id.setDestinobtn);
        waitFor("the fare", () -> text(R.id.setDestinobtn).startsWith("Pedir Eco ($"));

        // Another rider's trip waits at the near car's spot, and a driver accepts it with the near
        // car, which takes that car.
        String otherRider = waitingTrip("otraPersona", nLat, nLon);
        assertEquals(near.getString("objectId"), Backend.driver(otherRider, "accept").getString("carId"));
        // The finally block has the driver finish the other rider's trip even if an assertion
        // fails, so the near car is free again.
        try {
            click(main, R.id.setDestinobtn);
            String title = main.getString(R.string.long_distance_fee_callout_title);
            waitFor("the long-distance fee to confirm", () -> {
                JSONArray t = trips();
                Dialog d = ShadowDialog.getLatestDialog();
                // One press leaves two of the user's trips, both ending as "Cancelado NR", before
                // the long-distance fee callout shows.
                return t.length() == 2 && t.getJSONObject(1).getString("tripStatus").equals("Cancelado NR") && d.isShowing()
                        && title.equals(((TextView) d.findViewById(R.id.titulo)).getText().toString());
            });
            assertEquals("Cancelado NR", trips().getJSONObject(0).getString("tripStatus"));
            confirm();
            waitFor("the far car on route", () -> trips().length() == 3 && shows(OnRouteOnBoardDoneFragment.class));
            JSONObject trip = trips().getJSONObject(2);
            // The trip made after the fee is accepted has skipMaxDistanceFilter set and gets the
            // far car.
            assertTrue(trip.getBoolean("skipMaxDistanceFilter"));
            assertEquals(far.getString("objectId"), trip.getString("carId"));
        } finally {
            Backend.driver(otherRider, "finishingTrip");
        }
    }

    /** A card that is not there, then city features with the session ended and with no user: each lookup tells the screen of its error. */
    @Test
    public void failedLookupsAreToldAsErrors() throws Exception {
        ParseUser who = Backend.newUser("Persona");
        ArrayList<String> heard = new ArrayList<>();
        // Both handlers report to one listener, which records "name newValue" in the order the
        // events arrive.
        PropertyChangeListener screen = evt -> heard.add(evt.getPropertyName() + " " + evt.getNewValue());
        PaymentHandler.getInstance().setPropertyChangeListener(screen);
        MapHandler.getInstance().setPropertyChangeListener(screen);
        // A card id that no row has, so both payment lookups must fail.
        PaymentHandler.getPaymentData().setDeleteCardId("noExiste");
        PaymentHandler.getInstance().getPaymentDetailsCard();
        PaymentHandler.getInstance().setSelectedCard();
        Wait.until("both card lookups", () -> heard.size() == 2);
        // The session ends on the backend while the user is still logged in on the device, so the
        // call fails in its callback.
        Backend.endSession(who);
        MapHandler.getInstance().getCityFeatures();
        Wait.until("the city features call", () -> heard.size() == 3);
        ParseUser.logOut();
        // No wait follows this call, so the fourth event must already have arrived when it
        // returns.
        MapHandler.getInstance().getCityFeatures();
        assertEquals(Arrays.asList("paymentDetails error", "paymentDetails error", "cityFeatures error", "cityFeatures error"), heard);
    }

    @Test
    public void thePromoHelperIsNotLeftBlockedByAFailedBalanceOrABlankCode() throws Exception {
        start(LAT, LON);
        waitFor("the pickup address", () -> text(R.id.textViewPickUpAddress).equals("Av. Juárez 10"));
        click(main, R.id.setPickupLocationButton);
        waitFor("the drop-off pin's address", () -> text(R.id.textViewDestinationAddress).equals("Av. Juárez 10"));
        // Without the user's details row the balance query fails.
        String details = Backend.find("UserDetails", new JSONObject().put("user", pointer(user.getObjectId()))).getJSONObject(0).getString("objectId");
        Backend.request("DELETE", "/classes/UserDetails/" + details, null);
        click(main, R.id.setPromoCode);
        // The spinner is the newest dialog right after the tap.
        Dialog spinner = ShadowDialog.getLatestDialog();
        waitFor("the spinner to go on the failed balance", () -> !spinner.isShowing());
        assertEquals(main.getString(R.string.verifyphone_an_error_has_occurred), ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.promoInput)).setText("   ");
        click(main, R.id.setPromoBtn);
        // The same dialog object is checked, so the blank code does not show the spinner again.
        assertFalse("a blank code leaves no spinner", spinner.isShowing());
        assertEquals(main.getString(R.string.introduceCodigo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCompanyUserTakesCreditFromACodeAndPaysWithASavedCard() throws Exception {
        // An "Empresa" user starts with the city category and with EMPRESA as the payment method.
        ParseUser company = Backend.newUser("Empresa");
        // A saved card row owned by the company user, which the payment list should offer.
        String card = Backend.request("POST", "/classes/PaymentDetails", new JSONObject().put("user", pointer(company.getObjectId()))
                .put("brand", "visa").put("fourDigitCard", "4242").put("type", "tarjeta").put("cardId", "card_4242")
                .put("ACL", owned(company.getObjectId()))).getString("objectId");
        create(LAT, LON, company).start().postCreate(null).resume().visible();
        waitFor("the pickup address", () -> text(R.id.textViewPickUpAddress).equals("Av. Juárez 10"));
        click(main, R.id.setPickupLocationButton);
        waitFor("the drop-off pin's address", () -> text(R.id.textViewDestinationAddress).equals("Av. Juárez 10"));
        click(main, R.id.setDestinobtn);
        waitFor("the fare", () -> text(R.id.setDestinobtn).startsWith("Pedir City ($"));
        String fare = text(R.id.setDestinobtn);
        ViewGroup payment = main.findViewById(R.id.PaymentDescriptor);
        assertEquals("EMPRESA", ((TextView) payment.getChildAt(1)).getText().toString());

        click(main, R.id.setPayment);
        ListView methods = main.findViewById(R.id.cardList);
        waitFor("the payment methods", () -> methods.getAdapter() != null);
        // Three methods are listed; the entry at index 2 is the business one, and the entry at
        // index 0 is clicked below.
        assertEquals(3, methods.getAdapter().getCount());
        assertEquals("business", ((Map<?, ?>) methods.getAdapter().getItem(2)).get("brand"));
        // The helper's view made anew, as on a return from the back stack, lists the methods again.
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment helper = fm.findFragmentById(R.id.helperHolder);
        // Detaching and attaching the helper tears down its view and makes a new one, and that new
        // list must be filled again.
        fm.beginTransaction().detach(helper).commitNow();
        fm.beginTransaction().attach(helper).commitNow();
        ListView again = main.findViewById(R.id.cardList);
        waitFor("the payment methods on the new view", () -> again.getAdapter() != null && again.getAdapter().getCount() == 3);
        again.performItemClick(again.getAdapter().getView(0, null, again), 0, 0);
        // Picking the card shows its last four digits and closes the helper.
        waitFor("the chosen card", () -> ((TextView) payment.getChildAt(1)).getText().toString().equals("***4242")
                && fm.findFragmentById(R.id.helperHolder) == null);
        // Cards reloaded later, as adding one from the menu does, reach no closed helper.
        Object shown = PaymentHandler.getInstance().getPaymentData().getUserCards();
        PaymentHandler.getInstance().getUserCards();
        waitFor("the reloaded cards", () -> PaymentHandler.getInstance().getPaymentData().getUserCards() != shown);
        assertEquals(1, PaymentHandler.getInstance().getPaymentData().getUserCards().size());

        click(main, R.id.setPromoCode);
        // A new user's balance is $0.
        waitFor("the balance", () -> text(R.id.textViewBalance).equals("Tienes un crédito de: $0 MXN"));
        click(main, R.id.setPromoBtn);
        assertEquals(main.getString(R.string.introduceCodigo), ShadowToast.getTextOfLatestToast());
        EditText code = main.findViewById(R.id.promoInput);
        // The input gets focus before its error is read.
        shadowOf(main).setCurrentFocus(code);
        assertEquals(main.getString(R.string.promo_code_required_field), code.getError().toString());
        // The padded code is accepted, so spaces around it are ignored.
        code.setText(" bienvenida ");
        click(main, R.id.setPromoBtn);
        ViewGroup credit = main.findViewById(R.id.PromoCodeDescriptor);
        waitFor("the credit on the ride panel", () -> credit.getVisibility() == View.VISIBLE
                && ((TextView) credit.getChildAt(0)).getText().toString().equals("$50 MXN"));
        // The user field holds the company user here, since create() set it.
        assertEquals(50, Backend.find("UserDetails", new JSONObject().put("user", pointer(user.getObjectId()))).getJSONObject(0).getInt("balance"));

        // The credit does not change the fare shown on the button.
        assertEquals(fare, text(R.id.setDestinobtn));
        click(main, R.id.setDestinobtn);
        waitFor("the trip in the backend", () -> trips().length() == 1);
        JSONObject trip = trips().getJSONObject(0);
        // The stored price equals the fare shown on the button.
        assertEquals(fare, "Pedir City ($" + trip.getInt("precio") + ")");
        assertEquals("Av. Juárez 10", trip.getString("dropoffAddress"));
        assertEquals(LAT, trip.getJSONObject("dropOffLocation").getDouble("latitude"), 1e-6);
        assertEquals("tarjeta", trip.getString("tipoPago"));
        // The trip points to the saved card row and carries its card id.
        assertEquals(card, trip.getJSONObject("paymentDetails").getString("objectId"));
        assertEquals("card_4242", trip.getString("cardId"));
    }
}
