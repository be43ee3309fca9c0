/*
 * Drives the reservation list and its detail screen end to end against the test backend. The first
 * test creates a reservation through the createReservation cloud function and opens
 * ReservationsActivity on it. It then follows the row into ReservationDetailActivity, cancels
 * through two dialogs, and checks both the stored record and the emptied list. The second test
 * ends the user's session before the activity starts and checks that the failed load shows a toast
 * and leaves pd down. Both tests put the user on UserData before building any screen.
 */
package com.gallevan.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.models.UserData;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Dialogs;
import com.gallevan.testutil.Wait;
import com.parse.ParseCloud;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's active reservations, one opened and cancelled. */
public class ReservationsActivityTest extends AppTestCase {

    @Test
    public void listsTheActiveReservationAndCancelsIt() throws Exception {
        ParseUser user = Backend.newUser("Empresa");
        UserData.getInstance().setCurrentUser(user);
        HashMap<String, Object> here = new HashMap<>();
        here.put("lat", 19.4326);
        here.put("lon", -99.1332);
        HashMap<String, Object> reservation = new HashMap<>();
        reservation.put("pickupAddress", "Plaza de la Constitución");
        // The date is one day ahead (86400000 ms is 24 × 60 × 60 × 1000), so it lies in the future
        // when the list loads.
        reservation.put("date", new Date(System.currentTimeMillis() + 86400000L));
        reservation.put("pickupLocation", here);
        reservation.put("category", "car");
        reservation.put("payMethodObj", new HashMap<>(java.util.Collections.singletonMap("method", "empresa")));
        ParseCloud.callFunction("createReservation", reservation);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReservationsActivity.class).putExtra("userId", user.getObjectId());
        ActivityController<ReservationsActivity> controller = Robolectric.buildActivity(ReservationsActivity.class, intent).setup();
        ReservationsActivity list = controller.get();
        ListView rows = (ListView) list.findViewById(R.id.listaMisReservaciones);
        // The adapter is awaited before rows are counted, because the load is asynchronous. One
        // row is expected because this fresh user has only the reservation made above.
        Wait.until("the reservation list", () -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        // The category car is expected to show as CITY in textViewTipoCoche.
        assertEquals("CITY", ((TextView) row.findViewById(R.id.textViewTipoCoche)).getText().toString());

        rows.performItemClick(row, 0, 0);
        // Robolectric records the started Intent but does not launch it, so the detail activity is
        // built from that Intent here.
        ReservationDetailActivity detail = Robolectric.buildActivity(ReservationDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        Wait.until("the address", () ->
                ((TextView) detail.findViewById(R.id.textViewDireccion)).getText().toString().equals("Plaza de la Constitución"));
        detail.findViewById(R.id.btnCancelarReservacion).performClick();
        // This positive click confirms the cancellation; the later one dismisses the confirmation
        // message.
        Dialogs.click(R.id.botonPositive);
        Wait.until("the cancelled message", () -> Dialogs.text(R.id.texto).equals(detail.getString(R.string.reservacionCancelada)));
        // The record is read straight from the backend, matched on the user pointer, so that
        // cancelada is checked as stored and not only as shown.
        JSONObject stored = Backend.find("Reservaciones", new JSONObject().put("usuario", Backend.pointer(user))).getJSONObject(0);
        assertTrue(stored.getBoolean("cancelada"));
        Dialogs.click(R.id.botonPositive);
        assertTrue(detail.isFinishing());

        // Back on the list, the cancelled reservation is gone.
        controller.pause().stop().restart().start().resume();
        // Cycling the list through stop and restart makes it load again. The empty result is
        // reported by the noHayReservaciones toast, and the adapter then holds zero rows.
        Wait.until("the empty list", () -> list.getString(R.string.noHayReservaciones).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void aFailedLookupSaysSoAndTakesTheSpinnerDown() throws Exception {
        ParseUser user = Backend.newUser("Persona");
        UserData.getInstance().setCurrentUser(user);
        // Ending the session before the activity is built makes its lookup fail.
        Backend.endSession(user);
        ReservationsActivity list = Robolectric.buildActivity(ReservationsActivity.class).setup().get();
        Wait.until("the message", () -> "No pudimos cargar tus reservaciones, intenta más tarde.".equals(ShadowToast.getTextOfLatestToast()));
        // The failure path must take pd down too; a pd still showing fails this test.
        assertFalse(list.pd.isShowing());
    }
}
