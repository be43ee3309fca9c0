/*
 * Shows the legal text in a WebView loaded from a fixed HTTPS address, keeps followed links inside
 * the same WebView, and closes when the back control is tapped.
 */
package com.gallevan.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.gallevan.R;
import com.gallevan.control.MapHandler;

public class LegalActivity extends Activity implements View.OnClickListener{

    WebView myWebView;
    LinearLayout imageViewAtras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_legal);
        imageViewAtras = (LinearLayout)findViewById(R.id.imageViewAtras);
        imageViewAtras.setOnClickListener(this);
        myWebView = (WebView) findViewById(R.id.webView);

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        myWebView.loadUrl("https://s3.amazonaws.com/example-bucket/legal.html");

        // Clears the status-main flag on the MapHandler singleton each time this screen is
        // created.
        MapHandler.getInstance().setStatusMain(false);
    }

    @Override
    public void onClick(View v) {
        if (v == imageViewAtras){
            this.finish();
        }
    }
}
