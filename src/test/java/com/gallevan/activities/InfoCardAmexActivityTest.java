/*
 * Tests the American Express details screen with an Amex card already set in PaymentHandler.
 * Saving empty fields is refused, and saving with the shared billing data stores the card in
 * PaymentDetails.
 */
package com.gallevan.activities;

import android.app.Dialog;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.PaymentHandler;
import com.gallevan.models.CardModel;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Wait;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static com.gallevan.activities.PaymentActivityTest.BILLING;
import static com.gallevan.activities.PaymentActivityTest.fill;
import static org.junit.Assert.assertEquals;

public class InfoCardAmexActivityTest extends AppTestCase {

    @Test
    public void refusesEmptyFieldsThenVerifiesAndStoresCard() throws Exception {
        ParseUser user = Backend.newUser("Persona");
        // The card is put in PaymentHandler before the activity is built, so the screen starts
        // with it in place.
        PaymentHandler.setObjCard(new CardModel("american_express", "12", 378282246310005L, "40", "1234"));
        InfoCardAmexActivity amex = Robolectric.buildActivity(InfoCardAmexActivity.class).setup().get();
        amex.findViewById(R.id.imageViewGuardarTarjeta).performClick();
        assertEquals(amex.getString(R.string.camposVacios), latestDialogText());
        // Dismissing the refusal before filling in the fields lets the next dialog be read as the
        // latest one.
        ShadowDialog.getLatestDialog().findViewById(R.id.botonPositive).performClick();

        fill(amex, BILLING);
        amex.findViewById(R.id.imageViewGuardarTarjeta).performClick();
        Wait.until("the saved-card dialog", () -> amex.getString(R.string.pk_saved_card).equals(latestDialogText()));
        JSONObject card = Backend.find("PaymentDetails", new JSONObject().put("user", Backend.pointer("_User", user.getObjectId()))).getJSONObject(0);
        // The brand "american_express" given to CardModel is stored as "amex", and fourDigitCard
        // holds the number's last four digits.
        assertEquals("amex", card.getString("brand"));
        assertEquals("0005", card.getString("fourDigitCard"));
    }

    /**
     * Returns null rather than failing when no dialog or text view exists yet, so Wait can keep
     * polling.
     */
    static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.texto);
        return text == null ? null : text.getText().toString();
    }
}
