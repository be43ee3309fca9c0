/*
 * Robolectric tests of the fares screen. The map pin's city decides which fares page loads, and
 * the page's links are handled by CityWebViewClient. Every path ends with the progress dialog
 * gone, either through a finished page or through a toast saying the page could not load.
 */
package com.gallevan.activities;

import android.content.Intent;
import android.webkit.WebView;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Wait;
import com.gallevan.utils.CityWebViewClient;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fares page of the city at the map pin. */
public class FaresActivityTest extends AppTestCase {

    @Test
    public void loadsTheFaresPageOfThePinCity() throws Exception {
        ParseUser user = Backend.newUser("Persona");
        // The fares page follows the map pin, not the user's location as the drive screen does.
        MapHandler.setPinLocation(new LatLng(19.4326, -99.1332));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaresActivity.class).putExtra("userId", user.getObjectId());
        FaresActivity fares = Robolectric.buildActivity(FaresActivity.class, intent).setup().get();
        WebView webView = (WebView) fares.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);
        Wait.until("the fares page", () -> page.getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:1337/tarifas?city=CDMX", page.getLastLoadedUrl());
        assertTrue(page.getWebViewClient() instanceof CityWebViewClient);
        // The page loaded: the spinner goes.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        assertFalse(fares.pd.isShowing());
    }

    @Test
    public void withNoPageItSaysSoAndTakesTheSpinnerDown() throws Exception {
        ParseUser user = Backend.newUser("Persona");
        // No city at the pin, then a call that fails.
        MapHandler.setPinLocation(new LatLng(40.4168, -3.7038));
        // Built without the userId extra; the pin lying outside every city must produce the
        // failure on its own.
        assertCouldNotLoad(Robolectric.buildActivity(FaresActivity.class).setup().get());
        Backend.endSession(user);
        MapHandler.setPinLocation(new LatLng(19.4326, -99.1332));
        // The same user, now with an ended session and the pin back inside a city, fails at the
        // call instead.
        assertCouldNotLoad(Robolectric.buildActivity(FaresActivity.class).setup().get());
    }

    private static void assertCouldNotLoad(FaresActivity fares) {
        Wait.until("the spinner gone", () -> !fares.pd.isShowing());
        // This screen reports the failure as a toast, where the drive screen uses an alert.
        assertEquals("No se pudo cargar la página, por favor intenta más tarde.", ShadowToast.getTextOfLatestToast());
    }
}
