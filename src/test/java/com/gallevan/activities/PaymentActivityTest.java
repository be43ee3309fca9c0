/*
 * Covers the card screens end to end: adding a card through PKActivity and InfoCardActivity,
 * listing it in PaymentActivity, and deleting it in DeleteCardActivity. Each next screen is built
 * from the intent the previous screen recorded, so the tests walk the same path a user would.
 * Dialogs are support DialogFragments found by tag; text() reads them whether their content is in
 * the fragment view or only in the dialog window. The tests also recreate or background activities
 * while dialogs show, to check that the dialogs and forms survive those lifecycle changes.
 * PendingBalanceActivityTest reuses the static helpers at the bottom.
 */
package com.gallevan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.PaymentHandler;
import com.gallevan.fragments.PKFragment;
import com.gallevan.models.CardModel;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Wait;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentActivityTest extends AppTestCase {

    /**
     * The five billing fields of InfoCardActivity; the empty-field test fills only the first four.
     */
    static final int[] BILLING = {R.id.editTextNombre, R.id.editTextApellido, R.id.editTextCalle, R.id.editTextNumero, R.id.editTextCodigoPostal};

    @Test
    public void addsCardThroughGatewaysListsItAndDeletesIt() throws Exception {
        ParseUser user = Backend.newUser("Persona");
        // UserDetails and PaymentDetails rows are found by this pointer to the user.
        JSONObject mine = new JSONObject().put("user", Backend.pointer("_User", user.getObjectId()));
        String details = Backend.find("UserDetails", mine).getJSONObject(0).getString("objectId");
        // A balance of 40 is set directly in the backend so the list can be checked to show "$40".
        Backend.request("PUT", "/classes/UserDetails/" + details, new JSONObject().put("balance", 40));
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class).putExtra("userId", user.getObjectId())).setup();
        PaymentActivity payment = controller.get();
        // A new user has no cards, so the empty layout must show before the add button is used.
        Wait.until("the empty card list", () -> payment.noCardsLayout.getVisibility() == View.VISIBLE);

        payment.findViewById(R.id.linearLayoutAddCard).performClick();
        PKActivity pk = Robolectric.buildActivity(PKActivity.class, shadowOf(payment).getNextStartedActivity()).setup().get();
        // The card form is in the activity's view tree, so typeCard finds its fields through the
        // activity.
        typeCard(pk, "4242424242424242", "1240", "123");
        pk.findViewById(R.id.imageViewGuardarTarjeta).performClick();
        InfoCardActivity info = Robolectric.buildActivity(InfoCardActivity.class, shadowOf(pk).getNextStartedActivity()).setup().get();
        fill(info, BILLING);
        info.findViewById(R.id.imageViewGuardarTarjeta).performClick();
        // The saved-card dialog carries the tag "closeActivity"; its button is what finishes both
        // card screens.
        Wait.until("the saved-card dialog", () -> dialog(info, "closeActivity") != null);
        assertEquals(info.getString(R.string.pk_saved_card), text(dialog(info, "closeActivity"), R.id.texto));
        dialog(info, "closeActivity").getView().findViewById(R.id.boton).performClick();
        // Both the billing screen and the card form must finish, returning the user to the list.
        assertTrue(info.isFinishing() && pk.isFinishing());
        JSONObject stored = Backend.find("PaymentDetails", mine).getJSONObject(0);
        assertEquals("visa", stored.getString("brand"));
        assertEquals("4242", stored.getString("fourDigitCard"));
        // Both gateway tokens are stored, each starting with a prefix built from the card's last
        // four digits.
        assertTrue(stored.getJSONObject("tokens").getString("stripe").startsWith("tok_stripe_4242"));
        assertTrue(stored.getJSONObject("tokens").getString("conekta").startsWith("tok_conekta_4242"));

        // Pausing and resuming the controller makes the list reload; the card was saved after the
        // list's first query.
        controller.pause().resume();
        Wait.until("the new card listed", () -> payment.noCardsLayout.getVisibility() == View.GONE);
        assertEquals(1, payment.cardList.getAdapter().getCount());
        assertEquals("$40", payment.textViewBalance.getText().toString());
        // Clicking the row through the shadow opens DeleteCardActivity for that card.
        shadowOf(payment.cardList).performItemClick(0);
        DeleteCardActivity delete = Robolectric.buildActivity(DeleteCardActivity.class, shadowOf(payment).getNextStartedActivity()).setup().get();
        // The last four digits are shown after a masked prefix with exactly three spaces.
        assertEquals("****   4242", ((TextView) delete.findViewById(R.id.textViewLastFourDigits)).getText().toString());
        delete.findViewById(R.id.linearLayoutDeleteCard).performClick();
        // The screen finishes only after the delete answers, so the wait also covers the request.
        Wait.until("the card deleted", delete::isFinishing);
        // The backend row is gone, not just hidden in the list.
        assertEquals(0, Backend.find("PaymentDetails", mine).length());
        controller.pause().resume();
        Wait.until("the empty card list again", () -> payment.noCardsLayout.getVisibility() == View.VISIBLE);
        assertEquals(0, payment.cardList.getCount());
    }

    @Test
    public void cardFormRefusesBadNumberAndBillingFormEmptyFields() {
        // The controller is kept so the activity can be recreated later in this test.
        ActivityController<PKActivity> controller = Robolectric.buildActivity(PKActivity.class).setup();
        PKActivity pk = controller.get();
        // The number differs from the accepted one only in its last digit, and the form refuses it
        // before any screen is started.
        typeCard(pk, "4242424242424241", "1240", "123");
        pk.findViewById(R.id.imageViewGuardarTarjeta).performClick();
        // Idling the main looper lets the dialog commit before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pk.getString(R.string.pk_error_invalid_card_no), text(dialog(pk, "invalid card"), R.id.texto));
        // Nothing was started, so the bad number never reaches the billing screen.
        assertNull(shadowOf(pk).getNextStartedActivity());
        // Turned while the dialog shows: one card form, and the dialog still closes with its button.
        pk = controller.recreate().get();
        // After recreation exactly one PKFragment must exist; the restored one and a freshly added
        // one would make two.
        assertEquals(1, pk.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PKFragment).count());
        dialog(pk, "invalid card").getView().findViewById(R.id.boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button must still dismiss the restored dialog, leaving no fragment with that tag.
        assertNull(dialog(pk, "invalid card"));

        typeCard(pk, "4242424242424242", "1240", "123");
        pk.findViewById(R.id.imageViewGuardarTarjeta).performClick();
        InfoCardActivity info = Robolectric.buildActivity(InfoCardActivity.class, shadowOf(pk).getNextStartedActivity()).setup().get();
        // Only the first four billing fields are filled, so the last is empty.
        fill(info, Arrays.copyOf(BILLING, 4));
        info.findViewById(R.id.imageViewGuardarTarjeta).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(info.getString(R.string.camposVacios), text(dialog(info, ""), R.id.texto));

        // A card the gateway refuses: its message, and no spinner left up.
        dialog(info, "").getView().findViewById(R.id.boton).performClick();
        fill(info, BILLING);
        // PaymentHandler's stored card is swapped for one the gateway refuses; the billing screen
        // submits this stored card rather than the form's number.
        PaymentHandler.setObjCard(new CardModel("visa", "12", 4242424242424241L, "40", "123"));
        info.findViewById(R.id.imageViewGuardarTarjeta).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(info.getString(R.string.pk_error_invalid_card_no), text(dialog(info, ""), R.id.texto));
        // Every showing dialog must have a message view, so a spinner, which has none, is not left
        // up.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.findViewById(R.id.texto) == null));
    }

    @Test
    public void deletingAMissingCardShowsTheErrorAndCloses() throws Exception {
        Backend.newUser("Persona");
        // The card id names no stored card, so the delete request fails.
        ActivityController<DeleteCardActivity> controller = Robolectric.buildActivity(DeleteCardActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DeleteCardActivity.class).putExtra("last4", "4242").putExtra("brand", "visa").putExtra("cardId", "card_ninguna")).setup();
        controller.get().findViewById(R.id.linearLayoutDeleteCard).performClick();
        // Sent to the background while the request runs, then turned while the error shows.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The error dialog must still be added even though the activity is stopped.
        Wait.until("the delete error", () -> dialog(controller.get(), "") != null);
        // Brought back and then recreated, which rebuilds the dialog from saved state.
        DeleteCardActivity delete = controller.restart().resume().recreate().get();
        assertTrue(text(dialog(delete, ""), R.id.texto).startsWith(delete.getString(R.string.pk_no_delete_card)));
        // This dialog's button lives in its Dialog window, not in a fragment view.
        dialog(delete, "").getDialog().findViewById(R.id.botonPositive).performClick();
        // Dismissing the error closes the delete screen.
        assertTrue(delete.isFinishing());
    }

    @Test
    public void cardListErrorDialogClosesWithItsButton() {
        // With nobody logged in, the card list request fails.
        ParseUser.logOut();
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        Wait.until("the error dialog", () -> dialog(payment, "") != null);
        assertEquals(payment.getString(R.string.dialog_payment_cloud_error), text(dialog(payment, ""), R.id.texto));
        dialog(payment, "").getView().findViewById(R.id.boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(payment, ""));
    }

    /**
     * Finds the fields through the activity, so the form must be attached to the activity's view
     * tree.
     */
    static void typeCard(FragmentActivity activity, String number, String expiry, String cvv) {
        ((EditText) activity.findViewById(R.id.credit_card_no)).setText(number);
        ((EditText) activity.findViewById(R.id.credit_card_expiration)).setText(expiry);
        ((EditText) activity.findViewById(R.id.credit_card_cvv)).setText(cvv);
    }

    /**
     * Every field gets the same value, which is enough to pass the empty-field checks.
     */
    static void fill(android.app.Activity activity, int... fields) {
        for (int id : fields) {
            ((EditText) activity.findViewById(id)).setText("Ana 12");
        }
    }

    /**
     * Returns null when no fragment has the tag, which the assertNull checks rely on.
     */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static String text(DialogFragment dialog, int id) {
        // Some dialogs have a fragment view and others only a window, so the lookup falls back to
        // the window's decor view.
        View root = dialog.getView() != null ? dialog.getView() : dialog.getDialog().getWindow().getDecorView();
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
