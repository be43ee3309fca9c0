/*
 * Exercises the splash screen that decides where the app goes at start: the permission prompt, the
 * no-connection and update dialogs, and routing by the user's status. Each test grants or
 * withholds the two runtime permissions, opens LoadingActivity with Robolectric, then drives its
 * dialogs or reads the Intent it starts. routed and showsTrip chain together, so the Intent the
 * splash sends is fed to a freshly built MainActivity and the right trip panel is awaited there.
 * Backend rows are created per test, and the trip test puts back what it changed in a finally
 * block.
 */
package com.gallevan.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.fragments.LoginFragment;
import com.gallevan.init.App;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoadingActivityTest extends AppTestCase {

    /**
     * Set before every test; shadowOf(app) is how permissions are granted and how activities
     * started at app level are read.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Logging out first means the splash sees no session unless the test creates a user after
        // this.
        ParseUser.logOut();
    }

    @Test
    public void startsThroughAppAsksPermissionsAndReachesLoginWithoutSession() {
        // The running application must be the app's own App class, and its PubNub client must
        // already exist before any screen opens.
        assertTrue(app instanceof App);
        assertNotNull(App.getPubnub());
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        final LoadingActivity activity = controller.get();

        // With no permissions granted, the first dialog is the explanation, and its positive
        // button leads to the system request checked below.
        AlertDialog explanation = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, so the permission request is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE),
                Arrays.asList(request.requestedPermissions));

        // Granting the requested permissions and cycling pause and resume mimics the user
        // answering the system prompt, after which the splash must go on to the login fragment.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        controller.pause().resume();
        // The condition is polled rather than asserted once, because the login fragment is placed
        // some time after resume.
        Wait.until("the login screen", () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
            return f instanceof LoginFragment;
        });
    }

    @Test
    public void showsNoConnectionDialogWithoutNetwork() {
        // Both permissions are granted up front so the test reaches the connectivity check without
        // the explanation dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Wait.until("the no-connection dialog", () ->
                activity.getSupportFragmentManager().findFragmentByTag("dialog_no_connection") != null);

        // The network is reconnected before the retry button is pressed, so the retry passes the
        // check and goes on to login.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        clickDialogButton(activity, "dialog_no_connection");
        Wait.until("the login screen after the retry", () ->
                activity.getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof LoginFragment);
    }

    @Test
    public void outdatedVersionShowsTheUpdateDialogWhoseButtonOpensTheStore() throws Exception {
        // The installed app is older than the version the backend stores for android ("1.0").
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        // open grants both permissions, so the version check is the first thing that can stop the
        // splash.
        LoadingActivity activity = open();
        Wait.until("the update dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("") != null);

        clickDialogButton(activity, "");
        // The button must start a VIEW Intent on the playstore_app_url string, and the container
        // stays empty, so the splash never goes past the update dialog.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.playstore_app_url), store.getDataString());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container_fragment));
    }

    @Test
    public void routesASessionByItsStatus() throws Exception {
        ParseUser user = Backend.newUser("Persona");
        // A new user with no trip and no charge is sent to MainActivity with extra libre.
        assertEquals("libre", routed(MainActivity.class).getStringExtra("extra"));

        // The trip's car is one of the test's own, out of service and far off, so the shared cars stay untouched.
        String carId = Backend.request("POST", "/classes/Taxi", new JSONObject().put("category", "car")
                .put("chofer", "Eva Prueba Soto").put("placas", "PRUEBA-1").put("carMake", "Nissan Versa Gris")
                .put("location", geoPoint(19.6, -99.3)).put("course", "90").put("disponible", false)).getString("objectId");
        // The trip starts as En Cola and is then moved to En Ruta and Terminado; each status must
        // route to MainActivity with its own extra (trip_on_stack, viaje, calificar) and show its
        // own field.
        JSONObject trip = new JSONObject().put("usuario", pointer("_User", user.getObjectId()))
                .put("tripStatus", "En Cola").put("tipo", "car").put("tipoPago", "efectivo").put("precio", 87)
                .put("pickupAddress", "Av. Juárez 10").put("dropoffAddress", "Reforma 222").put("calificado", false)
                .put("startLocation", geoPoint(19.4326, -99.1332))
                .put("dropOffLocation", new JSONObject().put("latitude", 19.43).put("longitude", -99.16))
                .put("carClass", "Taxi").put("carId", carId).put("chofer", "Eva Prueba Soto");
        // Every later status change is a PUT on this path.
        String tripId = Backend.request("POST", "/classes/Viajes", trip).getString("objectId");
        String tripPath = "/classes/Viajes/" + tripId;
        try {
            showsTrip(routed(MainActivity.class), "trip_on_stack", R.id.textViewDriverName, "Eva Prueba");

            Backend.request("PUT", tripPath, new JSONObject().put("tripStatus", "En Ruta"));
            showsTrip(routed(MainActivity.class), "viaje", R.id.textViewPickUpAddress, "Av. Juárez 10");

            Backend.request("PUT", tripPath, new JSONObject().put("tripStatus", "Terminado"));
            // $87 is the precio of 87 stored on the trip.
            showsTrip(routed(MainActivity.class), "calificar", R.id.textViewTripTotal, "$87");
        } finally {
            // The finally block marks the trip finished and rated and deletes the test car even
            // when an assertion fails, so later tests find no open trip for this user and no extra
            // car.
            Backend.request("PUT", tripPath, new JSONObject().put("tripStatus", "Terminado").put("calificado", true));
            Backend.request("DELETE", "/classes/Taxi/" + carId, null);
        }

        // With the trip rated, an unpaid charge on it must route the user to
        // PendingBalanceActivity with extra pago.
        Backend.request("POST", "/classes/CardTransactions", new JSONObject()
                .put("user", pointer("_User", user.getObjectId())).put("tripId", tripId).put("charge", 87).put("pagado", false));
        assertEquals("pago", routed(PendingBalanceActivity.class).getStringExtra("extra"));
    }

    @Test
    public void aClosedSplashNoLongerRoutes() throws Exception {
        Backend.newUser("Persona");
        // The splash is run through its whole lifecycle to destroy, so the status change below
        // happens with no live splash.
        Robolectric.buildActivity(LoadingActivity.class).setup().pause().stop().destroy();
        // Clearing first means only an activity started by the status change could be seen.
        shadowOf(app).clearNextStartedActivities();
        // UserStatus is a shared singleton; setting pago here must start no activity once the
        // splash is destroyed.
        UserStatus.getInstance().setStatus("pago");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private LoadingActivity open() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        return Robolectric.buildActivity(LoadingActivity.class).setup().get();
    }

    /** Opens the app and answers the screen it goes to, after the splash animation where there is one. */
    private Intent routed(Class<?> screen) {
        // Clearing drops Intents left by earlier opens, so the one read below belongs to this
        // open.
        shadowOf(app).clearNextStartedActivities();
        LoadingActivity activity = open();
        Wait.until("the next screen", () -> {
            // Each poll moves the main looper clock 100 ms forward so delayed work such as the
            // splash animation can fire; peek leaves the Intent in place for the get below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Comparing class names proves which screen the splash chose before the Intent is handed
        // on.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Starts MainActivity with the Intent LoadingActivity sent and waits for the trip's panel to show the text. */
    private void showsTrip(Intent intent, String status, int view, String text) {
        assertEquals(status, intent.getStringExtra("extra"));
        // bindPubNubService, from the test base class, is called before every MainActivity build
        // in these tests.
        bindPubNubService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Wait.until(status + " trip shown", () -> {
            // The view is looked up inside fragmentHolder, so the text must come from the trip
            // panel placed there and not from another view with the same id.
            TextView shown = main.findViewById(R.id.fragmentHolder).findViewById(view);
            return shown != null && text.equals(shown.getText().toString());
        });
    }

    private static void clickDialogButton(LoadingActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Every dialog here is dismissed through its view with id boton, and idling then runs what
        // that click posted.
        dialog.getView().findViewById(R.id.boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the JSON shape that the Parse REST API uses for a GeoPoint field.
     */
    private static JSONObject geoPoint(double latitude, double longitude) throws Exception {
        return new JSONObject().put("__type", "GeoPoint").put("latitude", latitude).put("longitude", longitude);
    }

    /**
     * Builds the JSON shape that the Parse REST API uses for a Pointer field.
     */
    private static JSONObject pointer(String className, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }
}
