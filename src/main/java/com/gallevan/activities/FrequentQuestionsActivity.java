/*
 * Shows a fixed FAQ page in a WebView, and the back area closes the screen. Links tapped inside
 * the page load in the same WebView rather than opening another app. Opening it also sets
 * MapHandler's main-status flag to false.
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

public class FrequentQuestionsActivity extends Activity implements View.OnClickListener {

    LinearLayout imageViewAtras;
    WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_frequent_questions);
        imageViewAtras = (LinearLayout) findViewById(R.id.imageViewAtras);
        imageViewAtras.setOnClickListener(this);
        myWebView = (WebView) findViewById(R.id.webView);

        myWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loading the URL here and returning true keeps every followed link inside this
                // WebView.
                view.loadUrl(url);
                return true;
            }
        });

        myWebView.loadUrl("https://files.example/faq.html");

        MapHandler.getInstance().setStatusMain(false);
    }

    @Override
    public void onClick(View v) {
        if(v == imageViewAtras){
            finish();
        }
    }
}
