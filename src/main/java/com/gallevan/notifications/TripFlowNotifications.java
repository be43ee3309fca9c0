/*
 * Builds and posts a single trip notification from three settable fields. Callers construct it
 * with a context, set the content text, the extra and optionally the title, then call
 * createNotification, which reads the fields at that moment. From Android O it first makes sure
 * the high-importance "trip_flow" channel exists; the tap intent and the notification share the id
 * NOTIFICATION_TRIP_FLOW.
 */
package com.gallevan.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.gallevan.R;
import com.gallevan.activities.MainActivity;
import com.gallevan.utils.Constants;

/**
 * Notification about the trip, posted while the app is in the background. Tapping it opens
 * MainActivity with the extra "notificationExtra" set to the trip event type.
 */
public class TripFlowNotifications {

    /**
     * Once the channel exists, its importance can only be changed by the user in system settings.
     */
    private static final String CHANNEL_ID = "trip_flow";

    private Context context;
    private String titleText;
    private String contentText;
    private String extraToPerform;

    public TripFlowNotifications(Context context) {
        this.context = context;
        // Only some events set their own title; the others show the app name.
        this.titleText = context.getString(R.string.app_name);
        this.contentText = "";
        // Empty by default, so a tap without setExtraToPerform opens MainActivity with an empty
        // extra.
        this.extraToPerform = "";
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public void setExtraToPerform(String extraToPerform) {
        this.extraToPerform = extraToPerform;
    }

    /**
     * Every trip notification uses the id NOTIFICATION_TRIP_FLOW, so a new one replaces the last.
     */
    public void createNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Viaje", NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel that already exists leaves it unchanged, so this can run for
            // every notification.
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("notificationExtra", extraToPerform);
        // NEW_TASK is needed to start an activity from a context that may not be one; CLEAR_TOP
        // reuses an existing MainActivity and closes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
        // code, so the latest extra is the one delivered; FLAG_IMMUTABLE exists only from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, Constants.NOTIFICATION_TRIP_FLOW, intent, flags);

        // BigTextStyle shows the whole content text when expanded; priority and the default sound
        // and vibration apply below Android O, where the channel's importance governs instead, and
        // auto cancel removes the notification once tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(titleText)
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        notificationManager.notify(Constants.NOTIFICATION_TRIP_FLOW, builder.build());
    }
}
