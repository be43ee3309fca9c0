/*
 * Shows the text of a tapped push notification, read from the "message" extra, and offers one
 * button that starts LoadingActivity and closes this screen.
 */
package com.gallevan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.gallevan.R;

public class PushNotificationMessage extends AppCompatActivity implements View.OnClickListener {

    TextView textViewMessage;

    Button btnOpenApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, otherwise Android throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.push_notification_message);

        textViewMessage = (TextView)findViewById(R.id.textViewMessage);

        btnOpenApp = (Button)findViewById(R.id.btnOpenApp);
        btnOpenApp.setOnClickListener(this);

        Intent intent = getIntent();

        // The value is null when the starting intent has no "message" extra, and the text view
        // then shows nothing.
        String message = intent.getStringExtra("message");

        textViewMessage.setText(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        if (view == btnOpenApp)
        {
            startActivity(new Intent(this, LoadingActivity.class));
            finish();
        }
    }
}
