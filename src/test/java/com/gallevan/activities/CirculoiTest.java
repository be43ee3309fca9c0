/*
 * Robolectric tests of the Círculo i card form against the test backend. Each test opens the form
 * the way the promotions list does, fills in name, number, month and year, and presses add. It
 * then checks the dialog shown and what was stored in the user's CirculoiCards rows.
 */
package com.gallevan.activities;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallevan.R;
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

/** The Círculo i card, reached from PromotionsActivity. */
public class CirculoiTest extends AppTestCase {

    private ParseUser user;
    private Intent circuloiIntent;

    @Before
    public void setUp() throws Exception {
        user = Backend.newUser("Persona");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PromotionsActivity.class).putExtra("userId", user.getObjectId());
        PromotionsActivity promotions = Robolectric.buildActivity(PromotionsActivity.class, intent).setup().get();
        ListView rows = (ListView) promotions.findViewById(R.id.promoList);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // Clicking the first promotions row must start the Círculo i activity. Its intent,
        // carrying whatever extras PromotionsActivity adds, is kept so every form opens exactly as
        // it does from the app.
        circuloiIntent = shadowOf(promotions).getNextStartedActivity();
    }

    private Circuloi openForm() {
        Circuloi form = Robolectric.buildActivity(Circuloi.class, circuloiIntent).setup().get();
        // The form shows a dialog while it looks up a stored card. Waiting for it to close keeps
        // the test from filling fields that the lookup could still overwrite.
        Wait.until("the card lookup", () -> !ShadowDialog.getLatestDialog().isShowing());
        return form;
    }

    private static void fill(Circuloi form, String name, String number, String month, String year) {
        ((EditText) form.findViewById(R.id.editTextName)).setText(name);
        ((EditText) form.findViewById(R.id.editTextCardNumber)).setText(number);
        ((EditText) form.findViewById(R.id.editTextMonth)).setText(month);
        ((EditText) form.findViewById(R.id.editTextYear)).setText(year);
        form.findViewById(R.id.linearAddCard).performClick();
    }

    private static String text(Circuloi form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    @Test
    public void addsTheCardAndShowsItWhenOpenedAgain() throws Exception {
        Circuloi form = openForm();
        // A new user has no stored card, so the number starts empty.
        assertEquals("", text(form, R.id.editTextCardNumber));
        fill(form, "PRUEBA USUARIO", "4455667788", "3", "2027");
        Wait.until("the saved message", () -> Dialogs.text(R.id.textViewMessage).equals(form.getString(R.string.circuloi_card_successfully_saved)));
        Dialogs.click(R.id.btnPositiveAction);
        assertTrue(form.isFinishing());
        JSONArray cards = Backend.find("CirculoiCards", new JSONObject().put("user", Backend.pointer(user)));
        assertEquals("4455667788", cards.getJSONObject(0).getString("idCirculoi"));
        // The month "3" is stored zero-padded, and the four-digit year is cut to its last two
        // digits, joined with a slash.
        assertEquals("03/27", cards.getJSONObject(0).getString("vence"));

        Circuloi again = openForm();
        // On the second opening the lookup fills the form back in, splitting the stored expiry
        // into month and year.
        Wait.until("the stored card", () -> text(again, R.id.editTextCardNumber).equals("4455667788"));
        assertEquals("PRUEBA USUARIO", text(again, R.id.editTextName));
        assertEquals("03", text(again, R.id.editTextMonth));
        assertEquals("27", text(again, R.id.editTextYear));
    }

    @Test
    public void refusesABlankField() throws Exception {
        Circuloi form = openForm();
        // A name of only spaces counts as empty, so the form refuses before any save.
        fill(form, "  ", "4455667788", "3", "2027");
        assertEquals(form.getString(R.string.circuloi_empty_fields), Dialogs.text(R.id.textViewMessage));
        Dialogs.click(R.id.btnPositiveAction);
        // Dismissing the refusal leaves the form open for correction, unlike the success dialog,
        // which finishes it.
        assertFalse(form.isFinishing());
        assertEquals(0, Backend.find("CirculoiCards", new JSONObject().put("user", Backend.pointer(user))).length());
    }
}
