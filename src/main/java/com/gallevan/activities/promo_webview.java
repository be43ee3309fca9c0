/*
 * Shows a web page in a full-screen WebView, with the address taken from the "url" extra. Links
 * open inside the same WebView, the back area closes the screen, and creating it sets the shared
 * MapHandler's main status to false.
 */
package com.gallevan.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.gallevan.R;
import com.gallevan.control.MapHandler;

public class promo_webview extends AppCompatActivity implements View.OnClickListener{

   Bundle args;
    WebView myWebView;
    LinearLayout imageViewAtras;
    String url;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "url" extra is required: with no extras, args is null and the getString call below
        // throws.
        args = getIntent().getExtras();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_promo_webview);

        imageViewAtras = findViewById(R.id.imageViewAtras);
        imageViewAtras.setOnClickListener(this);

        myWebView = findViewById(R.id.webView);
        myWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        url = args.getString("url");
        myWebView.loadUrl(url);

        MapHandler.getInstance().setStatusMain(false);

    }

    @Override
    public void onClick(View view) {
        // Only the back area is handled; clicks on other views do nothing.
        if (view == imageViewAtras){
            finish();
        }
    }
}
