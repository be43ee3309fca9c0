/*
 * Robolectric tests of the drive-with-us screen. The user's location picks the city whose page the
 * WebView loads, and links go through the page's WebViewClient. When no page can be had, the
 * screen shows an alert and hides its progress dialog.
 */
package com.gallevan.activities;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Wait;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The "drive with us" page of the city where the user is. */
public class DriveActivityTest extends AppTestCase {

    private ParseUser user;

    @Before
    public void setUp() throws Exception {
        user = Backend.newUser("Persona");
    }

    /**
     * Every open passes the user's id, as the screen expects from its callers.
     */
    private DriveActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DriveActivity.class).putExtra("userId", user.getObjectId());
        return Robolectric.buildActivity(DriveActivity.class, intent).setup().get();
    }

    @Test
    public void loadsTheCityLandingPageAndHandsOtherLinksOn() {
        // These coordinates resolve to the CDMX city, as the loaded address asserts.
        MapHandler.setUserLocation(new LatLng(19.4326, -99.1332));
        DriveActivity drive = open();
        WebView webView = (WebView) drive.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);
        Wait.until("the landing page", () -> page.getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:1337/conduce?city=CDMX", page.getLastLoadedUrl());

        // A page link stays in the WebView; a phone link goes to the app that dials.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:1337/tarifas?city=CDMX");
        assertEquals("http://127.0.0.1:1337/tarifas?city=CDMX", page.getLastLoadedUrl());
        // The client starts the intent with the WebView's context, which is the activity, so the
        // started intent is read from the activity's shadow.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:5512340001");
        assertEquals(Uri.parse("tel:5512340001"), shadowOf(drive).getNextStartedActivity().getData());
    }

    @Test
    public void outsideEveryCityItSaysThePageCouldNotLoad() {
        // A point outside every city the backend knows gets no page.
        MapHandler.setUserLocation(new LatLng(40.4168, -3.7038));
        assertCouldNotLoad(open());
    }

    @Test
    public void aFailedCallSaysThePageCouldNotLoad() throws Exception {
        MapHandler.setUserLocation(new LatLng(19.4326, -99.1332));
        // Ending the session makes the backend call fail even though the location is inside a
        // city.
        Backend.endSession(user);
        assertCouldNotLoad(open());
    }

    /** The alert, and no spinner left behind it. */
    private static void assertCouldNotLoad(DriveActivity drive) {
        Wait.until("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No se pudo cargar la página, por favor intenta más tarde.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The progress dialog must be down too, so a failure never leaves the spinner showing
        // behind the alert.
        assertFalse(drive.pd.isShowing());
    }
}
