/*
 * Exercises the sign-up form that is reached with a phone that has no account. Every test starts
 * logged out, with a freshly reset FacebookHandler holding a unique phone and a token, then fills
 * the four fields and presses register. Results are read back from the test backend, from the
 * activities Robolectric records as started and from the dialogs MainActivity shows once it is
 * built from the recorded intent, which is where a promo code entered at sign-up is applied.
 */
package com.gallevan.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.FacebookHandler;
import com.gallevan.models.UserData;
import com.gallevan.models.UserStatus;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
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
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends AppTestCase {

    private Application app;
    private RegisterActivity form;
    private String phone;

    /** The form as LoginFragment opens it after an unknown phone: the handler holds the phone and Account Kit's token. */
    @Before
    public void openForm() {
        app = RuntimeEnvironment.getApplication();
        ParseUser.logOut();
        // A ten-digit suffix taken from the clock keeps each run's username apart in a shared
        // backend; for example, a remainder of 123 gives "+521000000123".
        phone = "+52" + (System.nanoTime() % 9000000000L + 1000000000L);
        // The handler is a singleton, so it is reset before the new phone and token are set, and
        // nothing from an earlier test reaches the form.
        FacebookHandler.getInstance().resetHandler();
        FacebookHandler.getInstance().setUserPhone(phone);
        FacebookHandler.getInstance().setAccessToken("ak-token-1");
        form = Robolectric.buildActivity(RegisterActivity.class, new Intent(app, RegisterActivity.class)).setup().get();
    }

    @Test
    public void aClosedFormNoLongerFollowsTheStatus() throws Exception {
        Backend.newUser("Persona");
        // A second form is taken through its whole teardown; once it is destroyed, it must no
        // longer react when UserStatus changes.
        Robolectric.buildActivity(RegisterActivity.class).setup().pause().stop().destroy();
        // Starts recorded so far are dropped, so any start seen next can only come from the status
        // change.
        shadowOf(app).clearNextStartedActivities();
        UserStatus.getInstance().setStatus("libre");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void signsUpOpensMainActivityAndAppliesThePromoCodeThere() throws Exception {
        // The email gets a clock suffix so it is unique per run, and the promo code is entered in
        // lower case.
        fill("Eva", "Soto", "eva" + System.nanoTime() + "@example.com", "bienvenida");
        form.findViewById(R.id.buttonRegister).performClick();
        // Sign-up goes to the backend asynchronously, so the queue is polled with peek, which
        // leaves the intent in place for the get that follows.
        Wait.until("MainActivity", () -> {
            Intent next = shadowOf(form).peekNextStartedActivity();
            return next != null && new ComponentName(app, MainActivity.class).equals(next.getComponent());
        });
        Intent next = shadowOf(form).getNextStartedActivity();
        // The form must tell MainActivity to open on the "libre" fragment.
        assertEquals("libre", next.getStringExtra("fragment"));
        JSONObject user = Backend.find("_User", new JSONObject().put("username", phone)).getJSONObject(0);
        // The name is stored upper-cased: "Eva" is saved as "EVA".
        assertEquals("EVA", user.getString("name"));
        // The new backend user must also be the session that is now logged in.
        assertEquals(user.getString("objectId"), ParseUser.getCurrentUser().getObjectId());

        // MainActivity is built from the intent the form recorded, since Robolectric does not
        // follow starts itself.
        startMain(next);
        Wait.until("the success callout", () -> callout("¡Felicidades!", "$50 MXN"));
        JSONArray details = Backend.find("UserDetails", new JSONObject().put("user",
                new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", user.getString("objectId"))));
        // The code credits 50 to the user's details row, which matches the "$50 MXN" in the
        // callout.
        assertEquals(50, details.getJSONObject(0).getInt("balance"));

        // The same code again, as a pending sign-up code, is one the backend calls used.
        UserData.getInstance().setPendingPromoCode("BIENVENIDA");
        // A fresh MainActivity with the same extra runs the pending-code path again, now for a
        // code the backend has already applied.
        startMain(new Intent(app, MainActivity.class).putExtra("fragment", "libre"));
        // An empty text always matches contains(""), so only the title is checked here.
        Wait.until("the used-code callout", () -> callout("Código usado", ""));
    }

    @Test
    public void requiredFieldsAndEmailFormatStopTheSignUp() {
        // The last name is a single space, and it still gets the required-field error.
        fill("", " ", "", "");
        form.findViewById(R.id.buttonRegister).performClick();
        assertEquals("Campo obligatorio", field(R.id.nameEditText).getError());
        assertEquals("Campo obligatorio", field(R.id.lastnameEditText).getError());
        assertEquals("Campo obligatorio", field(R.id.emailEditText).getError());

        // All required fields are filled this time, so only the email format can stop the sign-up.
        fill("Eva", "Soto", "eva@correo", "");
        form.findViewById(R.id.buttonRegister).performClick();
        assertEquals(form.getString(R.string.formatoCorreo), field(R.id.emailEditText).getError());
        // Idling lets any posted or async start be recorded before the test checks that none
        // happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    private EditText field(int id) {
        return form.findViewById(id);
    }

    private void fill(String name, String lastName, String email, String promoCode) {
        field(R.id.nameEditText).setText(name);
        field(R.id.lastnameEditText).setText(lastName);
        field(R.id.emailEditText).setText(email);
        field(R.id.promoCodeEditText).setText(promoCode);
    }

    private void startMain(Intent intent) {
        bindPubNubService();
        Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Scans every dialog shown so far for one that is still showing, whose title view equals title
     * and whose text view contains text; dialogs without a title view are passed over.
     */
    private static boolean callout(String title, String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.titulo);
            TextView m = d.findViewById(R.id.texto);
            if (d.isShowing() && t != null && title.equals(t.getText().toString()) && m.getText().toString().contains(text)) {
                return true;
            }
        }
        return false;
    }
}
