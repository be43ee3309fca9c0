/*
 * Tests redeeming promo codes on PromoCodeActivity for a newly created backend user. redeem()
 * types a code, taps the button, and idles the main looper. callout() searches the shown dialogs
 * for one with a matching title and message, and taps its positive button so the next redeem
 * starts with no dialog on screen.
 */
package com.gallevan.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Wait;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PromoCodeActivityTest extends AppTestCase {

    private ParseUser user;
    private PromoCodeActivity screen;

    /** The screen as MainActivity's promo callout opens it, for a signed-in user. */
    @Before
    public void openScreen() throws Exception {
        // The user must exist before the screen is built, since the screen is set up right after.
        user = Backend.newUser("Persona");
        screen = Robolectric.buildActivity(PromoCodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PromoCodeActivity.class)).setup().get();
    }

    @Test
    public void redeemsACodeOnceAsTheBackendStoresIt() throws Exception {
        redeem("prueba100");
        Wait.until("the success callout", () -> callout("¡Felicidades!", "$100 MXN"));
        JSONObject owner = new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", user.getObjectId());
        // A redeemed code adds 100 to the user's balance in UserDetails.
        assertEquals(100, Backend.find("UserDetails", new JSONObject().put("user", owner)).getJSONObject(0).getInt("balance"));

        // The same code in upper case counts as already used, so codes are matched without regard
        // to case.
        redeem("PRUEBA100");
        Wait.until("the used-code callout", () -> callout("Código usado", "Ya usaste este código."));
    }

    @Test
    public void refusesAnEmptyUnknownOrExpiredCode() {
        // A blank code fails on the field itself: an error is set and no dialog appears.
        redeem("  ");
        EditText field = screen.findViewById(R.id.promoCodeEditText);
        assertEquals(screen.getString(R.string.promo_code_required_field), field.getError());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        redeem("NOEXISTE");
        Wait.until("the unknown-code callout", () -> callout("Código inválido", ""));
        redeem("vencido");
        Wait.until("the expired-code callout", () -> callout("Código expirado", ""));
    }

    private void redeem(String code) {
        ((EditText) screen.findViewById(R.id.promoCodeEditText)).setText(code);
        screen.findViewById(R.id.setPromoButton).performClick();
        // Idling lets the click's main-thread work run before anything checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns true only for a showing dialog with both the title and the message; an empty message
     * string matches any message.
     */
    private static boolean callout(String title, String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.titulo);
            TextView m = d.findViewById(R.id.texto);
            if (d.isShowing() && t != null && title.equals(t.getText().toString()) && m.getText().toString().contains(text)) {
                // Clicking dismisses the matched callout, so a later check does not find the same
                // dialog again.
                d.findViewById(R.id.botonPositive).performClick();
                return true;
            }
        }
        return false;
    }
}
