/*
 * Routes links clicked in the city pages: web addresses load in the same WebView, and other
 * schemes go out as a view intent.
 */
package com.gallevan.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the city pages (fares, drive with us) inside the WebView. Links the WebView cannot open,
 * such as tel: or mailto:, go to the app that handles them.
 */
public class CityWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http:") || url.startsWith("https:")) {
            view.loadUrl(url);
        } else {
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Returning true in both branches stops the WebView's own load; a link no app can handle
        // is dropped after the stack trace.
        return true;
    }
}
