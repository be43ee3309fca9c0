package com.gallevan.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.activities.SearchAddressActivity;
import com.gallevan.control.MapHandler;
import com.gallevan.storedata.DatabaseHandler;
import com.gallevan.storedata.Place;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.TripTestCase;
import com.gallevan.testutil.Wait;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class OnRouteOnBoardDoneFragmentTest extends TripTestCase {

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void followsTheDriverOnTheMapUntilOnBoardAndCallsThem() throws Exception {
        requestTripOnRoute();
        JSONObject car = storedCar();
        assertEquals(main.getString(R.string.onRoute), text(R.id.lblStatusTrip));
        assertEquals(car.getString("placas"), text(R.id.textViewPlates));
        assertEquals(car.getString("carMake"), text(R.id.textViewDetailCar));
        String[] name = car.getString("chofer").split("\\s+");
        assertEquals(name[0] + " " + name[1], text(R.id.textViewDriverName));

        view(R.id.callButton).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + car.getString("telefono"), call.getDataString());

        Backend.call("driverControl", new JSONObject().put("tripId", tripId).put("action", "location")
                .put("lat", 19.4350).put("lon", -99.1360));
        Wait.until("the car marker at the driver's location", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            LatLng at = MapHandler.getInstance().getCarMarker().getPosition();
            return Math.abs(at.latitude - 19.4350) < 1e-9 && Math.abs(at.longitude + 99.1360) < 1e-9;
        });

        Backend.driver(tripId, "startingTrip");
        Wait.until("the on-board status", () -> main.getString(R.string.aBordo).equals(text(R.id.lblStatusTrip)));
        assertEquals("OnBoard", MapHandler.getInstance().getStep());
    }

    @Test
    public void showsAChainedTripWhenTheDriverStacksIt() throws Exception {
        requestTripOnRoute();
        Backend.driver(tripId, "TRIP_ON_STACK");
        Wait.until("the chained trip", () -> view(R.id.lblStatusTrip) != null
                && main.getString(R.string.trip_on_stack_trip_status).equals(text(R.id.lblStatusTrip)));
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
        requestTripOnRoute();
        Backend.driver(tripId, "startingTrip");
        Wait.until("the on-board panel", () -> main.getString(R.string.cambiarDestino).equals(text(R.id.textViewCancel)));
        view(R.id.linearCancel).performClick();
        new DatabaseHandler(app).addPlace(new Place("TRABAJO", -99.1677, 19.4270, "ANGEL DE LA INDEPENDENCIA", "trabajo"));
        Intent search = shadowOf(main).getNextStartedActivity();
        SearchAddressActivity screen = Robolectric.buildActivity(SearchAddressActivity.class, search).setup().get();
        ListView places = screen.findViewById(R.id.listaMisLugares);
        places.performItemClick(null, 0, 0);
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, null);

        Wait.until("the new destination on the panel", () -> view(R.id.textViewDestinationAddress) != null
                && "ANGEL DE LA INDEPENDENCIA".equals(text(R.id.textViewDestinationAddress)));
        JSONObject trip = storedTrip();
        assertEquals("ANGEL DE LA INDEPENDENCIA", trip.getString("dropoffAddress"));
        assertEquals(19.4270, trip.getJSONObject("dropOffLocation").getDouble("latitude"), 1e-9);
        assertEquals(-99.1677, trip.getJSONObject("dropOffLocation").getDouble("longitude"), 1e-9);
        JSONArray sent = Backend.published(tripId);
        assertEquals("dropoffLocation", sent.getJSONObject(sent.length() - 1).getString("message"));
    }
}
