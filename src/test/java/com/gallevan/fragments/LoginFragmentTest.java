/*
 * Tests the login screen hosted by LoadingActivity for both sign-in paths. Before each test the
 * user is logged out, location and phone permissions are granted, and the activity is built until
 * LoginFragment sits in container_fragment. After each test the facebook.email and
 * accountkit.phone system properties are cleared, so one test's values never carry into the next;
 * tests set them before clicking a login button. answer builds the screen the app opened for a
 * result and feeds its result back, and next waits for the routed destination past the splash
 * animation.
 */
package com.gallevan.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.gallevan.R;
import com.gallevan.activities.LoadingActivity;
import com.gallevan.activities.MainActivity;
import com.gallevan.activities.RegisterActivity;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Wait;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginFragmentTest extends AppTestCase {

    private LoadingActivity loading;

    @Before
    public void openLoginScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Logging out first means LoadingActivity is expected to settle on LoginFragment.
        ParseUser.logOut();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Wait.until("the login screen", () -> loginFragment() != null);
    }

    @After
    public void forgetAccounts() {
        System.clearProperty("facebook.email");
        System.clearProperty("accountkit.phone");
    }

    @Test
    public void facebookAccountThatExistsIsSignedInAndRouted() throws Exception {
        ParseUser user = Backend.newUser("Persona");
        // The user is logged out after creation, so the current user at the end can only come from
        // the Facebook sign-in.
        ParseUser.logOut();
        System.setProperty("facebook.email", user.getEmail());

        click(R.id.customFbLoginButton);
        answer();
        // A known user is routed to MainActivity with the extra set to libre.
        assertEquals("libre", next(MainActivity.class).getStringExtra("extra"));
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        JSONObject mine = new JSONObject().put("user", Backend.pointer("_User", user.getObjectId()));
        // The installation link is written in the background, so the wait polls until exactly one
        // _Installation points at the user.
        Wait.until("the phone's installation linked to the user", () -> Backend.find("_Installation", mine).length() == 1);
    }

    @Test
    public void facebookWithoutAccountGoesOnToPhoneLoginAndAPrefilledRegisterForm() throws Exception {
        // System.nanoTime makes the email unique, so no stored account matches it.
        System.setProperty("facebook.email", "nadie" + System.nanoTime() + "@example.com");
        // Yields +52 and ten digits. For a non-negative nanoTime the remainder is 0 to 8999999999,
        // and adding 1000000000 gives 1000000000 to 9999999999; for example, remainder 0 gives
        // +521000000000.
        System.setProperty("accountkit.phone", "+52" + (System.nanoTime() % 9000000000L + 1000000000L));

        click(R.id.customFbLoginButton);
        // Two answers are needed: the Facebook screen first, then the phone login screen that
        // follows because no account matched the email.
        answer();
        answer();
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class, next(RegisterActivity.class)).setup().get();
        assertEquals("ANA", ((EditText) form.findViewById(R.id.nameEditText)).getText().toString());
        assertEquals("PRUEBA", ((EditText) form.findViewById(R.id.lastnameEditText)).getText().toString());
        // The register form arrives prefilled, and its email must be the one set in
        // facebook.email.
        assertEquals(System.getProperty("facebook.email"), ((EditText) form.findViewById(R.id.emailEditText)).getText().toString());
    }

    @Test
    public void phoneLoginBackedOutStaysThenAKnownPhoneIsSignedInAndRouted() throws Exception {
        click(R.id.phoneLoginButton);
        // Backing out of Account Kit's screen: Android answers RESULT_CANCELED with no data.
        Intent accountKit = shadowOf(loading).getNextStartedActivityForResult().intent;
        // The cancel is delivered by hand with a null Intent, and the looper is idled so the
        // fragment handles it before the checks.
        shadowOf(loading).receiveResult(accountKit, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loginFragment() != null && !loading.isFinishing());
        assertNull(ParseUser.getCurrentUser());

        ParseUser user = Backend.newUser("Persona");
        ParseUser.logOut();
        // The phone stored on the user and the one given to the phone login are the same value,
        // +52 before the username, so the sign-in can match them.
        String phone = "+52" + user.getUsername();
        Backend.request("PUT", "/users/" + user.getObjectId(), new JSONObject().put("phone", phone));
        System.setProperty("accountkit.phone", phone);
        click(R.id.phoneLoginButton);
        answer();
        next(MainActivity.class);
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
    }

    private LoginFragment loginFragment() {
        // Null until the fragment is attached, which is what openLoginScreen waits on.
        return (LoginFragment) loading.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    private void click(int button) {
        loginFragment().getView().findViewById(button).performClick();
        // Idling the main looper runs the click's posted work before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the Facebook or Account Kit screen the app opened for a result and hands its answer back. */
    private void answer() throws Exception {
        Wait.until("a login screen for a result", () -> shadowOf(loading).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(loading).getNextStartedActivityForResult();
        // The class is taken from the request's component, so one helper serves whichever login
        // screen was opened.
        Class<? extends Activity> screen = Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Only create is run; the result code and Intent are read straight after, so whatever the
        // screen set in onCreate is what goes back.
        Activity answered = Robolectric.buildActivity(screen, request.intent).create().get();
        shadowOf(loading).receiveResult(request.intent, shadowOf(answered).getResultCode(), shadowOf(answered).getResultIntent());
    }

    /** Waits for the app to open the screen, past the splash animation, and answers the Intent it sent. */
    private Intent next(Class<?> screen) {
        Wait.until(screen.getSimpleName(), () -> {
            // Each poll advances the main looper 100 ms, so delayed starts such as the one after
            // the splash animation can fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(loading).peekNextStartedActivity();
            // Only a start of the wanted class ends the wait. peek leaves the Intent queued, so
            // getNextStartedActivity below can take it.
            return started != null && screen.getName().equals(started.getComponent().getClassName());
        });
        return shadowOf(loading).getNextStartedActivity();
    }
}
