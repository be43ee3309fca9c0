/*
 * Walks a company user through scheduling a reservation on the main map and checks the row stored
 * on the backend. A location fix and both permissions are set, and the shared map and trip state
 * is reset. pick then drives the date and time dialogs twice: first with a past time, which must
 * bring back the past-time dialog, then with a valid time that opens LeaveCommentActivity. That
 * screen's result is handed back, pickup and drop-off are set through the map camera, and one
 * button is pressed twice to reach Reservar and confirm.
 */
package com.gallevan.activities;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.gallevan.control.TripHandler;
import com.gallevan.fragments.SelectPickUpLocationFragment;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Wait;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A company user schedules a reservation from MainActivity (ReservacionTimePicker, LeaveCommentActivity). */
public class MainActivityReservationTest extends AppTestCase {

    /**
     * Kept in a field so pick can reach the picker dialogs through the activity's fragment
     * manager.
     */
    private MainActivity main;

    @Test
    public void companyUserSchedulesAReservationWithANoteToTheDriver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An Empresa user; the stored reservation must then carry paymentType empresa.
        ParseUser user = Backend.newUser("Empresa");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(19.4326);
        here.setLongitude(-99.1332);
        here.setTime(System.currentTimeMillis());
        // This simulated fix is the pickup point; its latitude, 19.4326, is checked on the stored
        // localizacion.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        bindPubNubService();
        // As in a new process: no step on the map and no trip.
        MapHandler.getInstance().setStep("");
        MapHandler.getInstance().setHelperStep("");
        TripHandler.getInstance().setTrip(null);
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("extra", "libre")).setup().get();
        Wait.until("the pickup screen", () ->
                main.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof SelectPickUpLocationFragment);

        // A time already past today is refused and the time picker comes back.
        main.findViewById(R.id.reservacionBtn).performClick();
        // Day offset 0 at 00:00 is already past at any time of day the test runs, so the past-time
        // path is taken.
        pick(0, 0, 0);
        Wait.until("the past-time dialog", () -> main.getSupportFragmentManager().findFragmentByTag("dialog_hour_reservation") != null);
        android.support.v4.app.DialogFragment pastTime = (android.support.v4.app.DialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("dialog_hour_reservation");
        assertEquals(main.getString(R.string.viajeHoraMas), ((TextView) pastTime.getView().findViewById(R.id.texto)).getText().toString());
        // Closing the dialog and idling brings the time picker back; cancelling it ends this
        // attempt, so the next button click starts again at the date picker.
        pastTime.getView().findViewById(R.id.boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("timePicker")).getDialog().cancel();

        // Tomorrow at 10:00, then the note to the driver.
        main.findViewById(R.id.reservacionBtn).performClick();
        // One day ahead at 10:00 is always in the future, so confirming it starts
        // LeaveCommentActivity instead of the dialog.
        pick(1, 10, 0);
        Intent commentIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(LeaveCommentActivity.class.getName(), commentIntent.getComponent().getClassName());
        LeaveCommentActivity comment = Robolectric.buildActivity(LeaveCommentActivity.class, commentIntent).setup().get();
        ((EditText) comment.findViewById(R.id.leaveCommentEditText)).setText("Tocar el timbre del 3");
        comment.findViewById(R.id.doneImageView).performClick();
        // The two activities are built separately, so the comment screen's result code and Intent
        // are delivered to MainActivity by hand.
        shadowOf(main).receiveResult(commentIntent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());

        // Pickup here, drop-off moved on the map, then "Reservar".
        main.findViewById(R.id.setPickupLocationButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = MapHandler.getInstance().getmMap();
        // Moving the camera sets the drop-off to the map centre, whose latitude, 19.4426, is
        // checked on the stored dropOffLocation.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(19.4426, -99.1432), 15));
        // The same button is pressed twice: the first press takes the drop-off and changes its
        // label to start with Reservar and a line break, the second sends the reservation.
        final TextView request = (TextView) main.findViewById(R.id.setDestinobtn);
        request.performClick();
        Wait.until("the reservation button", () -> request.getText().toString().startsWith("Reservar\n"));
        request.performClick();
        Wait.until("the success dialog", () -> main.getSupportFragmentManager().findFragmentByTag("") != null);

        // Exactly one reservation for this user proves the first attempt with a past time stored
        // nothing.
        JSONArray stored = Backend.find("Reservaciones", new JSONObject().put("usuario", Backend.pointer(user)));
        assertEquals(1, stored.length());
        assertEquals("Tocar el timbre del 3", stored.getJSONObject(0).getString("comentario"));
        assertEquals("empresa", stored.getJSONObject(0).getString("paymentType"));
        assertEquals("car", stored.getJSONObject(0).getString("tipoCoche"));
        // The 1e-4 tolerance lets the coordinates pass after being stored as doubles.
        assertEquals(19.4326, stored.getJSONObject(0).getJSONObject("localizacion").getDouble("latitude"), 1e-4);
        assertEquals(19.4426, stored.getJSONObject(0).getJSONObject("dropOffLocation").getDouble("latitude"), 1e-4);
    }

    /** Picks a day (days from today) in the date picker, then the time in the time picker that follows. */
    private void pick(int days, int hour, int minute) {
        // Calendar.add rolls the month and year over, so a one-day offset at month end still gives
        // a valid date.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Idling first lets the date picker posted by the button click appear before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date posts the time picker, which exists only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("timePicker")).getDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
