/*
 * Checks the path a tapped push takes: a broadcast with a JSON payload is delivered on the main
 * looper, PushNotificationMessage must open showing the payload's alert, and its open button must
 * hand over to LoadingActivity and close the message screen.
 */
package com.gallevan.activities;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.testutil.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushNotificationMessageTest extends AppTestCase {

    @Test
    public void anOpenedPushShowsItsAlertAndOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is limited to the app's own package so only its own receiver gets it, and the
        // extra is a JSON string whose "alert" field is the text the screen must show.
        app.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"Tu conductor llegó\"}"));
        // Broadcasts are delivered through the main looper, so it is idled here or no activity
        // start would be recorded yet.
        shadowOf(Looper.getMainLooper()).idle();

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, PushNotificationMessage.class), shown.getComponent());
        // Robolectric only records the start, so the recorded intent is run through a real
        // lifecycle to get a live screen.
        PushNotificationMessage message = Robolectric.buildActivity(PushNotificationMessage.class, shown).setup().get();
        assertEquals("Tu conductor llegó", ((TextView) message.findViewById(R.id.textViewMessage)).getText().toString());

        message.findViewById(R.id.btnOpenApp).performClick();
        assertEquals(new ComponentName(app, LoadingActivity.class), shadowOf(message).getNextStartedActivity().getComponent());
        // isFinishing shows the message screen removes itself instead of staying under the app.
        assertTrue(message.isFinishing());
    }
}
