/*
 * Tests the trip panels from the driver on route to the passenger on board, built on
 * TripTestCase's requestTripOnRoute and onBoard. The driver's side is simulated with driverControl
 * calls and Backend.driver steps. The tests cover the driver and car shown, the call Intent, the
 * car marker following reported locations, a stacked trip, the search restarting after a driver
 * cancels, and a destination change saved and published. They also cover sharing the trip, a panic
 * alert through its states, and both buttons hidden in a city the config does not enable.
 * dialogTitle reads titulo from the latest dialog, and color builds the filter the alert icon is
 * compared with.
 */
package com.gallevan.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.activities.SearchAddressActivity;
import com.gallevan.control.MapHandler;
import com.gallevan.models.UserData;
import com.gallevan.storedata.DatabaseHandler;
import com.gallevan.storedata.Place;
import com.gallevan.storedata.SessionManager;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.TripTestCase;
import com.gallevan.testutil.Wait;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnRouteOnBoardDoneFragmentTest extends TripTestCase {

    private String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titulo)).getText().toString();
    }

    private PorterDuffColorFilter color(int id) {
        // Equality with the icon's filter relies on PorterDuffColorFilter comparing color and
        // mode, so the mode must be SRC_ATOP here as well.
        return new PorterDuffColorFilter(ContextCompat.getColor(main, id), PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void followsTheDriverOnTheMapUntilOnBoardAndCallsThem() throws Exception {
        requestTripOnRoute();
        JSONObject car = storedCar();
        assertEquals(main.getString(R.string.onRoute), text(R.id.lblStatusTrip));
        assertEquals(car.getString("placas"), text(R.id.textViewPlates));
        assertEquals(car.getString("carMake"), text(R.id.textViewDetailCar));
        // Only the first two whitespace-separated words of chofer are expected on screen; a
        // three-word name shows its first two.
        String[] name = car.getString("chofer").split("\\s+");
        assertEquals(name[0] + " " + name[1], text(R.id.textViewDriverName));

        view(R.id.callButton).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call uses ACTION_CALL straight to the car's stored telefono.
        assertEquals("tel:" + car.getString("telefono"), call.getDataString());

        Backend.call("driverControl", new JSONObject().put("tripId", tripId).put("action", "location")
                .put("lat", 19.4350).put("lon", -99.1360));
        // Each poll advances the main looper one second so posted marker updates run. The
        // longitude check adds 99.1360 because the expected value is negative, within 1e-9.
        Wait.until("the car marker at the driver's location", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            LatLng at = MapHandler.getInstance().getCarMarker().getPosition();
            return Math.abs(at.latitude - 19.4350) < 1e-9 && Math.abs(at.longitude + 99.1360) < 1e-9;
        });
        // Locations come every 4.6 s: the marker moves again once 9 s have passed since it last moved.
        long moved = System.currentTimeMillis();
        // Each send is timed from the first move, not from the previous send: the first goes out
        // at 4.6 s and the second at 9.2 s, past the 9 s mark, so the marker ends at 19.4340.
        for (double lat : new double[] {19.4345, 19.4340}) {
            // Math.max keeps the sleep at zero when the previous call ran late, and moved advances
            // by a fixed 4600, so lateness never builds up.
            Thread.sleep(Math.max(0, moved + 4600 - System.currentTimeMillis()));
            moved += 4600;
            Backend.call("driverControl", new JSONObject().put("tripId", tripId).put("action", "location")
                    .put("lat", lat).put("lon", -99.1350));
        }
        // Only latitude is checked, since both sends share longitude -99.1350.
        Wait.until("the car marker at the driver's latest location", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return Math.abs(MapHandler.getInstance().getCarMarker().getPosition().latitude - 19.4340) < 1e-9;
        });

        Backend.driver(tripId, "startingTrip");
        Wait.until("the on-board status", () -> main.getString(R.string.aBordo).equals(text(R.id.lblStatusTrip)));
        // The on-board status must also move MapHandler's step to OnBoard.
        assertEquals("OnBoard", MapHandler.getInstance().getStep());
    }

    @Test
    public void showsAChainedTripWhenTheDriverStacksIt() throws Exception {
        requestTripOnRoute();
        Backend.driver(tripId, "TRIP_ON_STACK");
        Wait.until("the chained trip", () -> view(R.id.lblStatusTrip) != null
                && main.getString(R.string.trip_on_stack_trip_status).equals(text(R.id.lblStatusTrip)));
        // A stacked trip sets MapHandler's step to trip_on_stack while the same car's plates stay
        // on the panel.
        assertEquals("trip_on_stack", MapHandler.getInstance().getStep());
        assertEquals("ALAMEDA CENTRAL", text(R.id.textViewDestinationAddress));
        assertEquals(storedCar().getString("placas"), text(R.id.textViewPlates));
    }

    @Test
    public void looksForAnotherDriverWhenTheDriverCancels() throws Exception {
        requestTripOnRoute();
        Backend.driver(tripId, "TRIP_CANCELED_BY_DRIVER");
        Wait.until("the search for another driver", () -> panel() instanceof StepsObtainCarFragment
                && view(R.id.txtCaptionViajeNoRepondido) != null);
        assertEquals("Estamos buscando un conductor cerca de ti", text(R.id.txtCaptionViajeNoRepondido));
    }

    @Test
    public void changesTheDestinationOnBoard() throws Exception {
        onBoard();
        // On board, textViewCancel reads cambiarDestino, and linearCancel opens
        // SearchAddressActivity, as the next started Intent shows.
        assertEquals(main.getString(R.string.cambiarDestino), text(R.id.textViewCancel));
        view(R.id.linearCancel).performClick();
        // The place is saved after the click and before the search screen is built, so
        // listaMisLugares includes it. The two numbers match the longitude and latitude asserted
        // below, in that order.
        new DatabaseHandler(app).addPlace(new Place("TRABAJO", -99.1677, 19.4270, "ANGEL DE LA INDEPENDENCIA", "trabajo"));
        Intent search = shadowOf(main).getNextStartedActivity();
        SearchAddressActivity screen = Robolectric.buildActivity(SearchAddressActivity.class, search).setup().get();
        ListView places = screen.findViewById(R.id.listaMisLugares);
        // The result below carries no Intent, so the chosen place must reach MainActivity by some
        // other path than the result data.
        places.performItemClick(null, 0, 0);
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, null);

        Wait.until("the new destination on the panel", () -> view(R.id.textViewDestinationAddress) != null
                && "ANGEL DE LA INDEPENDENCIA".equals(text(R.id.textViewDestinationAddress)));
        JSONObject trip = storedTrip();
        assertEquals("ANGEL DE LA INDEPENDENCIA", trip.getString("dropoffAddress"));
        assertEquals(19.4270, trip.getJSONObject("dropOffLocation").getDouble("latitude"), 1e-9);
        assertEquals(-99.1677, trip.getJSONObject("dropOffLocation").getDouble("longitude"), 1e-9);
        // The last message published on the trip must be dropoffLocation.
        JSONArray sent = Backend.published(tripId);
        assertEquals("dropoffLocation", sent.getJSONObject(sent.length() - 1).getString("message"));
    }

    @Test
    public void sharesTheTripOnBoard() throws Exception {
        onBoard();
        final View share = main.findViewById(R.id.shareTripButton);
        // The expected url comes from the config's params.shareTripUser.url.
        String url = Backend.request("GET", "/config", null).getJSONObject("params").getJSONObject("shareTripUser").getString("url");
        // The button stays shown from the route's panel while the on-board panel fetches the config
        // again; the share carries the url once that fetch is in.
        final Intent[] sent = new Intent[1];
        // The wait clicks share on every poll while the button is visible and keeps the latest
        // Intent, until one carries the url.
        Wait.until("the share with the trip's url", () -> {
            if (share.getVisibility() == View.VISIBLE) {
                share.performClick();
                sent[0] = shadowOf(main).getNextStartedActivity();
            }
            return sent[0] != null && sent[0].getStringExtra(Intent.EXTRA_TEXT).contains(url);
        });
        Intent send = sent[0];
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The message is trip_share_tempalte_message with Prueba and the url with the trip id
        // appended directly, with nothing between them.
        assertEquals(main.getString(R.string.trip_share_tempalte_message, "Prueba", url + tripId), send.getStringExtra(Intent.EXTRA_TEXT));

        // A RESULT_OK from the share must set the trip share flag in SessionManager and open the
        // share_trip_callout_title dialog.
        shadowOf(main).receiveResult(send, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new SessionManager(app).getTripShareStatus());
        assertEquals(main.getString(R.string.share_trip_callout_title), dialogTitle());
    }

    @Test
    public void sendsAPanicAlertOnBoardAndFollowsItsStates() throws Exception {
        onBoard();
        final View panic = view(R.id.panicButton);
        final ImageView icon = (ImageView) view(R.id.alertIconImageView);
        Wait.until("the panic button", () -> panic.getVisibility() == View.VISIBLE && shadowOf(panic).getOnTouchListener() != null);
        Thread.sleep(1000); // both presenters the on-board panel starts get their config
        shadowOf(Looper.getMainLooper()).idle();
        // A down event with no up is a held press. Idling 2.1 s of main-looper time lets the hold
        // run long enough for the confirm dialog to appear.
        panic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(main.getString(R.string.panic_callout_title_confirm), dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.botonPositive).performClick();
        // Waits until panicAlert is stored on the trip and the sent title has replaced the confirm
        // one.
        Wait.until("the alert sent", () -> storedTrip().has("panicAlert")
                && main.getString(R.string.panic_callout_sent_title).equals(dialogTitle()));
        assertEquals("active", storedTrip().getJSONObject("panicAlert").getString("status"));
        // While the alert is active the button has no touch listener; it comes back only after
        // PANIC_ALERT_FINISHED.
        assertNull(shadowOf(panic).getOnTouchListener());

        Backend.driver(tripId, "PANIC_ALERT_ON_PROCESS");
        // PANIC_ALERT_ON_PROCESS turns the icon to alert_confirmed_color, and finishing returns it
        // to alert_default_color.
        Wait.until("the alert confirmed", () -> color(R.color.alert_confirmed_color).equals(icon.getColorFilter()));
        Backend.driver(tripId, "PANIC_ALERT_FINISHED");
        Wait.until("the button back to default", () -> color(R.color.alert_default_color).equals(icon.getColorFilter())
                && shadowOf(panic).getOnTouchListener() != null);
        // The trip goes on to its rating and end after the alert.
        Backend.driver(tripId, "finishingTrip");
        Wait.until("the rating screen", () -> panel() instanceof FinishTripFragment);
        view(R.id.st5).performClick();
        view(R.id.btnFinalizarViaje).performClick();
        Wait.until("the pickup screen", () -> panel() instanceof SelectPickUpLocationFragment);
    }

    @Test
    public void shareAndPanicButtonsStayHiddenInACityTheConfigDoesNotEnable() throws Exception {
        // The city is set before onBoard, so it is in place when the on-board panel starts.
        UserData.getInstance().setCity("GDL");
        onBoard();
        final View panic = view(R.id.panicButton);
        Wait.until("the panic button hidden", () -> panic.getVisibility() == View.GONE);
        // After the panic button is gone, a second of wall time and an idle let any late config
        // fetch land, so a share button shown late would still be caught.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.shareTripButton).getVisibility());
    }
}
