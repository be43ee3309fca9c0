package com.gallevan.fragments;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.TripTestCase;
import com.gallevan.testutil.Wait;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;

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
}
