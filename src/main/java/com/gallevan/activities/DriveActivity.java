/*
 * Shows a city landing page in a WebView. The page's URL is asked from the "getCityLanding" Parse
 * cloud function using the user's location from MapHandler. A transparent progress dialog covers
 * the screen from onCreate until the page finishes loading. An unsuccessful reply or an exception
 * instead dismisses it and shows a non-cancelable alert, after which the activity stays open on an
 * empty WebView.
 */
package com.gallevan.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.gallevan.utils.CityWebViewClient;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

public class DriveActivity extends Activity implements View.OnClickListener {

    LinearLayout imageViewAtras;
    WebView myWebView;
    Dialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_drive);


        // Sets MapHandler's main-status flag to false as soon as this screen opens.
        MapHandler.getInstance().setStatusMain(false);
        imageViewAtras = (LinearLayout) findViewById(R.id.imageViewAtras);
        imageViewAtras.setOnClickListener(this);

        myWebView = (WebView) findViewById(R.id.webView);

        // This progress dialog is dismissed in onPageFinished, so it stays up until a page has
        // loaded, or in showMessage when there is no page to load.
        pd = new Dialog(DriveActivity.this);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.setContentView(R.layout.my_progress);
        pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        getCityLanding();
    }

    private void getCityLanding() {

        HashMap<String, Object> userLocation = new HashMap<>();
        // The location is sent as a nested map, so the cloud function receives {userLocation:
        // {lat, lon}}.
        userLocation.put("lat", MapHandler.getUserLocation().latitude);
        userLocation.put("lon", MapHandler.getUserLocation().longitude);

        HashMap<String, Object> params = new HashMap<>();
        params.put("userLocation", userLocation);

        ParseCloud.callFunctionInBackground("getCityLanding", params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> map, ParseException e) {
                if(e == null){
                    // The reply must include a "success" Boolean; when it is true, "data" is taken
                    // as the page URL.
                    boolean success = (boolean)map.get("success");
                    if(success){
                        String url = (String)map.get("data");
                        loadUrl(url);
                    } else {
                        showMessage();
                    }
                } else {
                    e.printStackTrace();
                    showMessage();
                }
            }
        });

    }

    public void loadUrl(String result){
        myWebView.loadUrl(result);
        // JavaScript is enabled for the loaded page.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new CityWebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                pd.dismiss();
            }
        });
    }

    /**
     * The alert's only button just closes the alert, so the user leaves through the back area.
     */
    public void showMessage(){
        pd.dismiss();
        android.app.AlertDialog.Builder alertDialog;
        alertDialog = new android.app.AlertDialog.Builder(this)
                .setMessage("No se pudo cargar la página, por favor intenta más tarde.")
                .setCancelable(false)
                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {

        if(v == imageViewAtras){
            finish();
        }

    }
}
