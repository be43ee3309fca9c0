/*
 * Exercises the trip history screen against the test backend, from the list through a trip's
 * detail to invoicing that trip. Each test makes a fresh user current, seeds trips through
 * Backend, and opens MyTripsActivity with that user's id. rows() waits for the list adapter before
 * anything reads it. openDetail() taps the first row, builds the detail from the intent the tap
 * recorded, and returns only once the trip's total shows. The invoicing test reuses one
 * BillDataActivity intent twice, and reads the stored Factura and DatosFacturacion rows back to
 * check what the screens wrote.
 */
package com.gallevan.activities;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.models.UserData;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Dialogs;
import com.gallevan.testutil.Wait;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trip history and detail, invoicing a trip from its detail (BillDataActivity). */
public class MyTripsActivityTest extends AppTestCase {

    /**
     * Replaced in every setUp, so no test sees another test's trips or billing data.
     */
    private ParseUser user;

    @Before
    public void setUp() throws Exception {
        // A new backend user per test keeps the history empty unless the test seeds a trip, which
        // the one-row and empty-message checks rely on.
        user = Backend.newUser("Persona");
        // Set before any activity is built, so the user is already current when the screens run
        // their setup.
        UserData.getInstance().setCurrentUser(user);
    }

    private MyTripsActivity openHistory() {
        // The list is keyed by the user's object id passed as the "userId" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyTripsActivity.class).putExtra("userId", user.getObjectId());
        return Robolectric.buildActivity(MyTripsActivity.class, intent).setup().get();
    }

    /**
     * Returns the list only after it has data, so callers can use getAdapter() directly.
     */
    private static ListView rows(MyTripsActivity history) {
        ListView rows = (ListView) history.findViewById(R.id.listaMisViajes);
        // The adapter is null until the trip query answers, and getCount() or getView() on it
        // would throw a NullPointerException.
        Wait.until("the trip list", () -> rows.getAdapter() != null);
        return rows;
    }

    /** A tap on the first row of the history. */
    private static MyTripsDetailActivity openDetail(MyTripsActivity history) {
        ListView rows = rows(history);
        // Clicks position 0 with a freshly inflated row view; under Robolectric the resulting
        // startActivity is recorded rather than run.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent next = shadowOf(history).getNextStartedActivity();
        // The detail is built from the recorded intent, so it gets exactly the extras the history
        // put there.
        MyTripsDetailActivity detail = Robolectric.buildActivity(MyTripsDetailActivity.class, next).setup().get();
        // Every caller depends on the seeded trip totalling $110; a fixture with another total
        // would keep this wait from ever succeeding.
        Wait.until("the trip total", () -> text(detail, R.id.textViewTotal).equals("$110"));
        return detail;
    }

    /**
     * Works for any activity, but casts the view, so an id that is not a TextView throws a
     * ClassCastException.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsThePastTripAndShowsItsDetail() throws Exception {
        Backend.pastTrip(user);
        MyTripsActivity history = openHistory();
        ListView rows = rows(history);
        // Exactly one row, because the user is new and only one trip was seeded.
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        // Only the end of the date text is checked, so any prefix the row adds in front of it does
        // not matter.
        assertTrue(((TextView) row.findViewById(R.id.textViewFecha)).getText().toString().endsWith("MARZO 5"));
        assertEquals("city", ((TextView) row.findViewById(R.id.textViewTipoCoche)).getText().toString());
        // Reads the static Items list rather than the row view, which checks the parsed payment
        // method that the row does not display.
        assertEquals("efectivo", MyTripsActivity.Items.get(0).paymentMethod);

        MyTripsDetailActivity detail = openDetail(history);
        assertEquals("Marta Ruiz", text(detail, R.id.textViewNombreChofer));
        assertEquals("City", text(detail, R.id.textViewTipoCoche));
        assertTrue(text(detail, R.id.textViewFechaViaje).contains("MARZO 5"));
        // The camera fits the start and end markers.
        double lat = detail.googleMap.getCameraPosition().target.latitude;
        // The camera target must fall inside a latitude window 0.01 wide, which holds when the
        // camera frames both markers.
        assertTrue(lat > 19.4326 && lat < 19.4426);
        // The photo arrives after the trip text, so it needs its own wait; the $110 wait in
        // openDetail does not cover it.
        Wait.until("the driver photo", () -> ((ImageView) detail.findViewById(R.id.driverPhoto)).getDrawable() != null);
    }

    @Test
    public void aFailedDetailCallTakesTheSpinnerDown() throws Exception {
        Backend.pastTrip(user);
        MyTripsActivity history = openHistory();
        ListView rows = rows(history);
        // The session is ended only after the list has loaded, so only the detail's own request
        // fails.
        Backend.endSession(user);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Robolectric.buildActivity(MyTripsDetailActivity.class, shadowOf(history).getNextStartedActivity()).setup();
        // Passes once the latest dialog, the progress spinner, is no longer showing, which shows
        // that the failure path dismisses it.
        Wait.until("the spinner gone", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anEmptyHistoryShowsItsMessage() {
        // No trip is seeded, so the history's query returns nothing and the no-trips dialog
        // appears.
        openHistory();
        Wait.until("the no-trips dialog", () -> Dialogs.text(R.id.texto).equals("No hay ningún viaje."));
    }

    @Test
    public void invoicesATripOnceWithTheSavedBillingData() throws Exception {
        String tripId = Backend.pastTrip(user);
        MyTripsDetailActivity detail = openDetail(openHistory());
        detail.findViewById(R.id.invoiceButton).performClick();
        Intent billIntent = shadowOf(detail).getNextStartedActivity();
        BillDataActivity bill = Robolectric.buildActivity(BillDataActivity.class, billIntent).setup().get();
        // tieneDatosFacturacion stays null until the saved billing data lookup answers, and a
        // click before that would race the lookup.
        Wait.until("the billing data lookup", () -> bill.tieneDatosFacturacion != null);

        // A required field left empty: its message, and no spinner left up.
        bill.findViewById(R.id.btnFactura).performClick();
        // A click with every field empty must show the empty-fields message.
        Wait.until("the empty-fields message", () -> Dialogs.text(R.id.texto).equals(bill.getString(R.string.camposVacios)));
        // No spinner may be left up after the validation failure.
        assertFalse(bill.progressDialog.isShowing());

        // Fields and values are paired by index, so both arrays must keep the same order and
        // length of eight.
        int[] fields = {R.id.editTextRazonSocial, R.id.editTextRFC, R.id.editTextColonia, R.id.editTextCalle,
                R.id.editTextExt, R.id.editTextMunicipio, R.id.editTextEstado, R.id.editTextCodigoPostal};
        String[] values = {"EMPRESA SA", "XAXX010101000", "CENTRO", "MADERO", "10", "CUAUHTEMOC", "CDMX", "06000"};
        for (int i = 0; i < fields.length; i++) ((EditText) bill.findViewById(fields[i])).setText(values[i]);
        bill.findViewById(R.id.btnFactura).performClick();
        // The message must carry the trip's own id after "F-" and the same $110 total the detail
        // showed.
        Wait.until("the invoice message", () -> Dialogs.text(R.id.texto).startsWith("Tu factura F-" + tripId + " por $110 MXN"));
        JSONArray facturas = Backend.find("Factura", new JSONObject().put("viajeID", tripId));
        // One Factura row for the trip, storing the RFC typed into the form.
        assertEquals(1, facturas.length());
        assertEquals("XAXX010101000", facturas.getJSONObject(0).getString("rfc"));

        // The stored billing data prefill the form the next time; the trip can't be invoiced twice.
        BillDataActivity again = Robolectric.buildActivity(BillDataActivity.class, billIntent).setup().get();
        // The form is refilled from the DatosFacturacion row that the first submit stored.
        Wait.until("the prefilled form", () -> text(again, R.id.editTextRFC).equals("XAXX010101000"));
        assertEquals("06000", text(again, R.id.editTextCodigoPostal));
        // Submitting again must be refused with the already-invoiced message rather than creating
        // a second Factura.
        again.findViewById(R.id.btnFactura).performClick();
        Wait.until("the already-invoiced message",
                () -> Dialogs.text(R.id.texto).equals(again.getString(R.string.datosDeFacturacionYaSeSolicitoFactura)));
        // Both submits leave one billing data row for the user, so the second submit does not add
        // another.
        assertEquals(1, Backend.find("DatosFacturacion", new JSONObject().put("user", Backend.pointer(user))).length());
    }
}
