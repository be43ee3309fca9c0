/*
 * Handles a tapped Parse push by opening PushNotificationMessage with the "alert" text from the
 * payload.
 */
package com.gallevan.activities;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class Receiver extends ParsePushBroadcastReceiver {

    @Override
    public void onPushOpen(Context context, Intent intent) {
        try {
            JSONObject data = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));

            Intent intentNotification = new Intent(context, PushNotificationMessage.class);
            intentNotification.putExtras(intent.getExtras());
            intentNotification.putExtra("message",data.getString("alert"));
            // The start comes from a receiver context, not an activity, so the new-task flag is
            // required; if the payload cannot be parsed or has no alert, the exception is only
            // printed and nothing opens.
            intentNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentNotification);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
