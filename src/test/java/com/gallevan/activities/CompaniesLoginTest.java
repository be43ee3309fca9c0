/*
 * Robolectric tests of the company login screen against the test backend. They cover the field
 * checks, a login that starts MainActivity exactly once, a wrong password, the forgotten-password
 * mail, and a destroyed screen that must stop reacting to the user status. Each test starts from a
 * logged-out session and a freshly built screen.
 */
package com.gallevan.activities;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.gallevan.R;
import com.gallevan.models.UserStatus;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Wait;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CompaniesLoginTest extends AppTestCase {

    private Application app;
    private CompaniesLogin screen;

    /** The screen as LoginFragment's company button opens it. */
    @Before
    public void openScreen() {
        app = RuntimeEnvironment.getApplication();
        // Logging out first keeps a session left by an earlier test from deciding what the screen
        // does.
        ParseUser.logOut();
        screen = Robolectric.buildActivity(CompaniesLogin.class, new Intent(app, CompaniesLogin.class)).setup().get();
    }

    @Test
    public void logsInAndOpensMainActivityOnce() throws Exception {
        ParseUser user = Backend.newUser("Empresa");
        // The logout makes the login below the only way a current user can appear.
        ParseUser.logOut();
        // The password has spaces around it and the login still succeeds, which shows the screen
        // trims it before sending.
        login(user.getEmail(), " " + Backend.PASSWORD + " ");
        ComponentName main = new ComponentName(app, MainActivity.class);
        Wait.until("MainActivity", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(main, next.getComponent());
        assertEquals("libre", next.getStringExtra("extra"));
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        // About a second and a half of idling, 30 rounds of 50 ms, gives a late second callback
        // time to start MainActivity again.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull("MainActivity opened twice", shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aClosedScreenNoLongerFollowsTheLogin() throws Exception {
        Backend.newUser("Empresa");
        ActivityController<CompaniesLogin> closed = Robolectric.buildActivity(CompaniesLogin.class).setup();
        closed.get().onBackPressed();
        closed.pause().stop().destroy();
        // Cleared so that any activity start seen below can only come from the status change.
        shadowOf(app).clearNextStartedActivities();
        // A live screen answers a "libre" status, as the extra in the first test shows; the
        // destroyed one must start nothing.
        UserStatus.getInstance().setStatus("libre");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void checksTheFieldsAndRefusesAWrongPassword() throws Exception {
        login("", "x");
        assertEquals(screen.getString(R.string.required_input), field(R.id.editTextEmail).getError());
        // An address without a dot after the @ is refused as badly formed.
        login("empresa@correo", "x");
        assertEquals(screen.getString(R.string.formatoCorreo), field(R.id.editTextEmail).getError());
        // A plus sign and a long top-level domain pass the format check, so the error moves to the
        // blank password.
        login("ana+viajes@empresa.travel", " ");
        assertEquals(screen.getString(R.string.required_input), field(R.id.editTextPassword).getError());
        login("empresa@correo.mx", " ");
        assertEquals(screen.getString(R.string.required_input), field(R.id.editTextPassword).getError());

        ParseUser user = Backend.newUser("Empresa");
        ParseUser.logOut();
        // A wrong password for a real account is reported with the correoInvalido text, leaves no
        // current user and opens nothing.
        login(user.getEmail(), "otra-clave");
        Wait.until("the refusal", () -> screen.getString(R.string.correoInvalido).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordMailsAKnownEmailAndRefusesAnUnknownOne() throws Exception {
        ParseUser user = Backend.newUser("Empresa");
        ParseUser.logOut();
        field(R.id.editTextEmail).setText(user.getEmail());
        screen.findViewById(R.id.buttonForgetPassword).performClick();
        Wait.until("the reset confirmation", () -> screen.getString(R.string.modificarContrasena).equals(ShadowToast.getTextOfLatestToast()));
        Wait.until("the reset mail", () -> Backend.find("Mails", new JSONObject().put("to", user.getEmail())).length() == 1);

        // The nanoTime suffix keeps the address from matching any account left by earlier runs.
        field(R.id.editTextEmail).setText("nadie" + System.nanoTime() + "@example.com");
        screen.findViewById(R.id.buttonForgetPassword).performClick();
        // The not-found message is the two strings joined with nothing between them.
        String notFound = screen.getString(R.string.login_email_not_found) + screen.getString(R.string.support_email);
        Wait.until("the unknown e-mail message", () -> notFound.equals(ShadowToast.getTextOfLatestToast()));
    }

    private EditText field(int id) {
        return screen.findViewById(id);
    }

    private void login(String email, String password) {
        field(R.id.editTextEmail).setText(email);
        field(R.id.editTextPassword).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
        // Idling the main looper runs what the click posted, so field errors can be read as soon
        // as login returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
