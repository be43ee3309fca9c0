/*
 * Gives app-level Robolectric tests a PubNubService ready for MainActivity to bind, and resets
 * Parse after every test so no signed-in user or plugin state carries over.
 */
package com.gallevan.testutil;

import android.app.Application;
import android.content.ComponentName;

import com.gallevan.services.PubNubService;
import com.parse.ParseTestReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that start the app: Parse is set up by App in each test and torn down after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The PubNubService that MainActivity binds, as Android would hand it over. */
    protected static PubNubService bindPubNubService() {
        Application app = RuntimeEnvironment.getApplication();
        PubNubService pubNub = Robolectric.buildService(PubNubService.class).create().get();
        // Registers the service's binder under its component name. A bindService call from the app
        // then receives this same instance, which the test can inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PubNubService.class), pubNub.onBind(null));
        return pubNub;
    }

    @After
    public void tearDownParse() {
        // JUnit runs a subclass's @After methods before this one, so TripTestCase.releaseTrip
        // still has the user's session when it calls the cloud.
        ParseTestReset.destroy();
    }
}
