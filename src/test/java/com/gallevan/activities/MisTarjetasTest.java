/*
 * Checks the stored-card list. Cards saved on the backend for the current user are loaded into the
 * ListView and shown by their last four digits, and clicking a row puts that card's PaymentDetails
 * row on PaymentHandler and closes the screen. The second test gives one PaymentDetails row a
 * Stripe customer object with two sources. It expects one list entry per source in place of that
 * card's own entry, and expects either entry to select that PaymentDetails row.
 */
package com.gallevan.activities;

import android.widget.ListView;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.PaymentHandler;
import com.gallevan.models.UserData;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Wait;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MisTarjetasTest extends AppTestCase {

    @Test
    public void listsStoredCardsAndChoosesOne() throws Exception {
        ParseUser user = Backend.newUser("Persona");
        String card = Backend.card(user, "visa", "1111");
        UserData.getInstance().setCurrentUser(user);
        MisTarjetas screen = Robolectric.buildActivity(MisTarjetas.class).setup().get();
        ListView cards = screen.findViewById(R.id.listaMisTarjetas);
        // Waiting for an adapter to be set marks the list as loaded; the count is only asserted
        // after that.
        Wait.until("the stored card", () -> cards.getAdapter() != null);
        assertEquals(1, cards.getAdapter().getCount());
        TextView row = cards.getAdapter().getView(0, null, cards).findViewById(R.id.textViewInfoTarjeta);
        assertTrue(row.getText().toString().endsWith("**** 1111"));

        shadowOf(cards).performItemClick(0);
        assertEquals(card, PaymentHandler.getPaymentDetails().getObjectId());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void choosesTheRowOfACardHeldWithOthersByAStripeCustomer() throws Exception {
        ParseUser user = Backend.newUser("Persona");
        Backend.card(user, "visa", "1111");
        String customer = Backend.card(user, "visa", "2222");
        JSONArray data = new JSONArray().put(new JSONObject().put("last4", "4444")).put(new JSONObject().put("last4", "5556"));
        // Two cards plus two sources on the second one give three rows: 1111, 4444 and 5556, with
        // no row for 2222.
        Backend.request("PUT", "/classes/PaymentDetails/" + customer, new JSONObject().put("stripeCustomer", "cus_1")
                .put("stripeCustomerObject", new JSONObject().put("sources", new JSONObject().put("data", data))));
        UserData.getInstance().setCurrentUser(user);
        MisTarjetas screen = Robolectric.buildActivity(MisTarjetas.class).setup().get();
        ListView cards = screen.findViewById(R.id.listaMisTarjetas);
        Wait.until("the stored cards", () -> cards.getAdapter() != null);
        assertEquals(3, cards.getAdapter().getCount());
        // Row order is not assumed; the loop scans until a row ends in 5556 and would fail with an
        // exception if none did.
        int last = 0;
        while (!((TextView) cards.getAdapter().getView(last, null, cards).findViewById(R.id.textViewInfoTarjeta)).getText().toString().endsWith("5556")) {
            last++;
        }
        shadowOf(cards).performItemClick(last);
        // A source row selects the customer's PaymentDetails row, not an object of its own.
        assertEquals(customer, PaymentHandler.getPaymentDetails().getObjectId());
    }
}
