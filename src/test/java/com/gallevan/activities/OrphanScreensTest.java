/*
 * Opens each web screen directly from its own Intent and checks the URL its WebView loaded.
 * loaded() retargets the intent to the screen's class, builds the activity through setup, and
 * reads the last URL the Robolectric shadow recorded.
 */
package com.gallevan.activities;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.gallevan.R;
import com.gallevan.testutil.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The web screens nothing in the app starts, each opened from its own Intent. */
public class OrphanScreensTest extends AppTestCase {

    private static String loaded(Class<? extends Activity> screen, Intent intent) {
        // setClass sets the component on an Intent that carries no target, leaving any extras in
        // place for the screen to read.
        Activity activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void legalFaqAndPromoPagesLoad() {
        assertEquals("https://s3.amazonaws.com/example-bucket/legal.html", loaded(LegalActivity.class, new Intent()));
        assertEquals("https://files.example/faq.html", loaded(FrequentQuestionsActivity.class, new Intent()));
        // The expected URL is the same string as the "url" extra, so promo_webview loads whatever
        // it is given rather than a fixed page.
        assertEquals("http://127.0.0.1:1337/conduce?city=CDMX",
                loaded(promo_webview.class, new Intent().putExtra("url", "http://127.0.0.1:1337/conduce?city=CDMX")));
    }
}
