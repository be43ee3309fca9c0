/*
 * Drives the pending-balance card screen end to end against the test backend. The user gets an
 * unpaid charge for a trip, and the trip and a card model are placed on the shared TripHandler and
 * PaymentHandler singletons. The card list screen is opened underneath, and then the billing form
 * is filled and saved. The test checks that both screens close and that the backend marks the
 * charge paid and links it to a PaymentDetails row for the new card.
 */
package com.gallevan.activities;

import com.gallevan.R;
import com.gallevan.control.PaymentHandler;
import com.gallevan.control.TripHandler;
import com.gallevan.models.CardModel;
import com.gallevan.models.Trip;
import com.gallevan.models.UserData;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Wait;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static com.gallevan.activities.PaymentActivityTest.BILLING;
import static com.gallevan.activities.InfoCardAmexActivityTest.latestDialogText;
import static com.gallevan.activities.PaymentActivityTest.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InfoCardAmexBalancePendienteTest extends AppTestCase {

    @Test
    public void paysTripChargeWithCardAndClosesCardList() throws Exception {
        ParseUser user = Backend.newUser("Persona");
        // Backend.debt returns the objectId of the unpaid CardTransactions row, which is looked up
        // again after paying to read pagado and paymentDet.
        String debt = Backend.debt(user, "viajeSinCobro", 120, null);
        Trip trip = new Trip();
        trip.setTrip(ParseObject.createWithoutData("Viajes", "viajeSinCobro"));
        TripHandler.getInstance().setTrip(trip);
        // The handlers are singletons shared by every screen, so their state is set before either
        // activity is built.
        PaymentHandler.getInstance().setCardTransactions(null);
        PaymentHandler.setObjCard(new CardModel("american_express", "12", 378282246310005L, "40", "1234"));
        UserData.getInstance().setCurrentUser(user);
        // The card list is built first and kept so the test can check that saving the card
        // finishes it too, not only the form on top.
        MisTarjetas cards = Robolectric.buildActivity(MisTarjetas.class).setup().get();

        InfoCardAmexBalancePendiente amex = Robolectric.buildActivity(InfoCardAmexBalancePendiente.class).setup().get();
        fill(amex, BILLING);
        amex.findViewById(R.id.imageViewGuardarTarjeta).performClick();
        Wait.until("the saved-card dialog", () -> amex.getString(R.string.pk_saved_card).equals(latestDialogText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.botonPositive).performClick();
        assertTrue(amex.isFinishing() && cards.isFinishing());
        JSONObject paid = Backend.find("CardTransactions", new JSONObject().put("objectId", debt)).getJSONObject(0);
        assertTrue(paid.getBoolean("pagado"));
        // The paid charge points at its PaymentDetails row through paymentDet, and that row's
        // fourDigitCard must be 0005, the last four digits of the number given to the CardModel.
        String cardId = paid.getJSONObject("paymentDet").getString("objectId");
        assertEquals("0005", Backend.find("PaymentDetails", new JSONObject().put("objectId", cardId)).getJSONObject(0).getString("fourDigitCard"));
    }
}
