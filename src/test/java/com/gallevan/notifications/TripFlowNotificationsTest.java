/*
 * Checks that a trip event arriving while another app is on top and MainActivity is stopped posts
 * a notification with the long-distance fee title and message. The notification's tap intent must
 * target MainActivity with the OUT_OF_SERVICE_AREA extra. The test then starts MainActivity from
 * that same intent and waits for the long-distance fee dialog over the obtain-car steps panel.
 * TripTestCase supplies the signed-in user, the bound PubNubService and requestTrip, and Wait
 * drives the main looper while the background answers arrive.
 */
package com.gallevan.notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.activities.MainActivity;
import com.gallevan.control.TripHandler;
import com.gallevan.fragments.StepsObtainCarFragment;
import com.gallevan.models.Trip;
import com.gallevan.testutil.TripTestCase;
import com.gallevan.testutil.Wait;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TripFlowNotificationsTest extends TripTestCase {

    @Test
    public void aTripEventInTheBackgroundPostsANotificationThatOpensMainActivity() throws Exception {
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.other", "com.example.other.Home");
        // The shadow ActivityManager then reports a single running task, whose top activity
        // belongs to another package, which matches the background case this test names.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
        // A trip taken earlier in this session leaves its Trip, emptied, in TripHandler.
        TripHandler.getInstance().setTrip(new Trip());
        // MainActivity goes through onPause and onStop before the request, so the event arrives
        // while no activity of the app is started.
        mainController.pause().stop();
        // A pickup far from every car: the dispatcher stand-in answers OUT_OF_SERVICE_AREA.
        requestTrip("car", 19.70, -99.13);

        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This waits for exactly one notification. A second one would keep the size above 1, and
        // the wait would end in a timeout.
        Wait.until("the notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.long_distance_fee_notification_title), shadowOf(notification).getContentTitle());
        assertEquals(main.getString(R.string.long_distance_fee_notification_message), shadowOf(notification).getContentText());
        // The PendingIntent's saved Intent is what a tap would send, so its component and extra
        // can be checked directly.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("OUT_OF_SERVICE_AREA", open.getStringExtra("notificationExtra"));

        // setup() runs create, start and resume with the notification's intent, as a tap on the
        // notification would open the app.
        final MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // The prompt is identified by the text of its titulo view. The null checks keep the
        // condition false, rather than throwing, while no dialog or a dialog without that view is
        // the latest.
        Wait.until("the long-distance fee prompt", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.titulo) != null
                && main.getString(R.string.long_distance_fee_callout_title).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titulo)).getText().toString()));
        // The obtain-car steps panel must be the one held in fragmentHolder behind the prompt.
        assertEquals(StepsObtainCarFragment.class, opened.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder).getClass());
    }
}
