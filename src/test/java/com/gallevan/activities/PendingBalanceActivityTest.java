/*
 * Covers paying an outstanding balance with a new card. The first test starts at LoadingActivity,
 * which must route a user with an unpaid debt to PendingBalanceActivity, and then walks through
 * the card form and billing form to MainActivity. The card and billing helpers come from
 * PaymentActivityTest, but here the refused-card dialog is a child of the "CardFragment" fragment
 * rather than of the activity. The other tests check form validation and that the refused-card
 * dialog survives recreation.
 */
package com.gallevan.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Wait;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static com.gallevan.activities.PaymentActivityTest.dialog;
import static com.gallevan.activities.PaymentActivityTest.fill;
import static com.gallevan.activities.PaymentActivityTest.text;
import static com.gallevan.activities.PaymentActivityTest.typeCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PendingBalanceActivityTest extends AppTestCase {

    /**
     * This billing form uses different view ids from InfoCardActivity, so it needs its own list.
     */
    private static final int[] BILLING = {R.id.editTextName, R.id.editTextLastName, R.id.editTextAddress, R.id.editTextLine1, R.id.editTextZipCode};

    @Test
    public void paysOutstandingBalanceWithNewCardAndGoesOnFree() throws Exception {
        ParseUser user = Backend.newUser("Persona");
        // Seeds an unpaid debt of 85 charged to a stored card ending in 1111; its id is kept to
        // check later that it gets paid.
        String debt = Backend.debt(user, "viajeSinCobro", 85, Backend.card(user, "visa", "1111"));
        // Location and phone permissions are granted up front so LoadingActivity does not stop to
        // ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // peek leaves the intent in place so the next line can still take it.
        Wait.until("the pending balance screen", () -> shadowOf(loading).peekNextStartedActivity() != null);
        Intent next = shadowOf(loading).getNextStartedActivity();
        // With a debt pending, the loading screen goes to the pending balance screen.
        assertEquals(PendingBalanceActivity.class.getName(), next.getComponent().getClassName());

        PendingBalanceActivity pending = Robolectric.buildActivity(PendingBalanceActivity.class, next).setup().get();
        assertEquals("$85", ((TextView) pending.findViewById(R.id.textViewPendingBalance)).getText().toString());
        // The debt's card is shown as masked groups followed by its last four digits.
        assertEquals("**** **** **** 1111", ((TextView) pending.findViewById(R.id.textViewCardInfo)).getText().toString());
        pending.findViewById(R.id.btnPayMethod).performClick();
        PKPendingBalanceActivity pk = Robolectric.buildActivity(PKPendingBalanceActivity.class, shadowOf(pending).getNextStartedActivity()).setup().get();
        typeCard(pk, "5555555555554444", "1240", "123");
        pk.findViewById(R.id.imageViewGuardarTarjeta).performClick();
        InfoCardPendingBalance info = Robolectric.buildActivity(InfoCardPendingBalance.class, shadowOf(pk).getNextStartedActivity()).setup().get();
        fill(info, BILLING);
        info.findViewById(R.id.linearLayoutSaveCard).performClick();
        Wait.until("the saved-card dialog", () -> dialog(info, "") != null);
        assertEquals(info.getString(R.string.pk_saved_card), text(dialog(info, ""), R.id.texto));
        // This dialog's positive button is in its Dialog window.
        dialog(info, "").getDialog().findViewById(R.id.botonPositive).performClick();

        // All three screens finish, leaving MainActivity on top.
        assertTrue(info.isFinishing() && pk.isFinishing() && pending.isFinishing());
        Intent main = shadowOf(info).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity is asked to open its "libre" fragment.
        assertEquals("libre", main.getStringExtra("fragment"));
        JSONObject paid = Backend.find("CardTransactions", new JSONObject().put("objectId", debt)).getJSONObject(0);
        // The seeded debt is marked paid.
        assertTrue(paid.getBoolean("pagado"));
        // The debt now points to the new card's PaymentDetails row, not to the card ending in
        // 1111.
        JSONObject card = Backend.find("PaymentDetails", new JSONObject().put("objectId", paid.getJSONObject("paymentDet").getString("objectId"))).getJSONObject(0);
        assertEquals("mastercard", card.getString("brand"));
        assertEquals("4444", card.getString("fourDigitCard"));
    }

    @Test
    public void cardFormRefusesBadNumberAndBillingFormEmptyFields() {
        PKPendingBalanceActivity pk = Robolectric.buildActivity(PKPendingBalanceActivity.class).setup().get();
        // The number differs from the accepted one only in its last digit.
        typeCard(pk, "5555555555554445", "1240", "123");
        pk.findViewById(R.id.imageViewGuardarTarjeta).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment form = pk.getSupportFragmentManager().findFragmentByTag("CardFragment");
        // The refused-card dialog is in the card fragment's child manager, so the activity's
        // manager would not find it.
        DialogFragment refused = (DialogFragment) form.getChildFragmentManager().findFragmentByTag("");
        assertEquals(pk.getString(R.string.pk_error_invalid_card_no), text(refused, R.id.texto));
        // Nothing was started, so the bad number never reaches the billing screen.
        assertNull(shadowOf(pk).getNextStartedActivity());

        typeCard(pk, "5555555555554444", "1240", "123");
        pk.findViewById(R.id.imageViewGuardarTarjeta).performClick();
        InfoCardPendingBalance info = Robolectric.buildActivity(InfoCardPendingBalance.class, shadowOf(pk).getNextStartedActivity()).setup().get();
        // Only four of the five fields are filled, leaving the last one empty.
        fill(info, Arrays.copyOf(BILLING, 4));
        info.findViewById(R.id.linearLayoutSaveCard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(info.getString(R.string.camposVacios), text(dialog(info, ""), R.id.texto));
    }

    @Test
    public void theRefusedCardDialogOutlivesARotation() {
        ActivityController<PKPendingBalanceActivity> pk = Robolectric.buildActivity(PKPendingBalanceActivity.class).setup();
        typeCard(pk.get(), "5555555555554445", "1240", "123");
        pk.get().findViewById(R.id.imageViewGuardarTarjeta).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating destroys and rebuilds the activity, and the dialog must come back from saved
        // state.
        pk.recreate();
        DialogFragment refused = null;
        // The fragment's tag is not relied on after recreation, so each fragment's child manager
        // is searched and the first match is kept.
        for (Fragment form : pk.get().getSupportFragmentManager().getFragments()) {
            if (refused == null) refused = (DialogFragment) form.getChildFragmentManager().findFragmentByTag("");
        }
        assertEquals(pk.get().getString(R.string.pk_error_invalid_card_no), text(refused, R.id.texto));
    }
}
