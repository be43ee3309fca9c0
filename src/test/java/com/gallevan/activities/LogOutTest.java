/*
 * Checks logging out from the profile screen and what the map does with no session. The first test
 * builds MainActivity for a logged-in user and opens ProfileActivity through the navigation
 * header. It then presses logout and follows the Intent to LoadingActivity until the login
 * fragment shows, and also checks that the session row is gone from the backend. The second test
 * builds MainActivity with no user and expects it to finish and hand over to LoadingActivity.
 */
package com.gallevan.activities;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.gallevan.R;
import com.gallevan.fragments.LoginFragment;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Wait;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogOutTest extends AppTestCase {

    @Test
    public void logOutFromTheProfileEndsTheSessionAndGoesBackToTheLoginScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        // The session token is kept so this login's _Session row can be found on the backend
        // before and after logout.
        String token = Backend.newUser("Persona").getSessionToken();
        bindPubNubService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("extra", "libre")).setup().get();

        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.nav_profile).performClick();
        Intent profileIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(app, ProfileActivity.class), profileIntent.getComponent());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
        JSONObject session = new JSONObject().put("sessionToken", token);
        // Exactly one session row exists before logout, so the later count of zero shows that this
        // one was removed.
        assertEquals(1, Backend.find("_Session", session).length());
        profile.findViewById(R.id.buttonLogout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ParseUser.getCurrentUser());
        // Logging out must close both the profile and the map beneath it, not just the screen that
        // was clicked.
        assertTrue(profile.isFinishing() && main.isFinishing());
        // The backend removal is polled rather than asserted, since it need not be done when the
        // click returns.
        Wait.until("the session ended on the backend", () ->
                Backend.find("_Session", session).length() == 0);
        Intent loadingIntent = shadowOf(profile).getNextStartedActivity();
        assertEquals(new ComponentName(app, LoadingActivity.class), loadingIntent.getComponent());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, loadingIntent).setup().get();
        Wait.until("the login screen", () ->
                loading.getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof LoginFragment);
    }

    @Test
    public void theMapWithoutASessionGoesBackToTheLoadingScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ParseUser.logOut();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("extra", "libre")).create().get();
        assertTrue(main.isFinishing());
        assertEquals(new ComponentName(app, LoadingActivity.class), shadowOf(main).getNextStartedActivity().getComponent());
    }
}
