/*
 * Shows a fares page in a WebView. The page's URL comes from the "getFares" Parse cloud function,
 * which is sent the map pin's location from MapHandler. A progress dialog stays up until the page
 * finishes loading, and then a covering panel fades out over one second to reveal the page. When
 * the reply is unsuccessful or the call fails, the dialog is dismissed and a long toast reports
 * the failure, leaving the curtain in place.
 */
package com.gallevan.activities;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.gallevan.utils.CityWebViewClient;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

public class FaresActivity extends Activity implements View.OnClickListener {

    LinearLayout imageViewAtras;
    WebView myWebView;
    Dialog pd;
    /**
     * An overlay that hides the WebView until the page has loaded.
     */
    LinearLayout backCurtain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fares);


        MapHandler.getInstance().setStatusMain(false);
        imageViewAtras = (LinearLayout) findViewById(R.id.imageViewAtras);
        imageViewAtras.setOnClickListener(this);

        backCurtain = (LinearLayout)findViewById(R.id.backCurtain);
        myWebView = (WebView) findViewById(R.id.webView);

        pd = new Dialog(FaresActivity.this);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.setContentView(R.layout.my_progress);
        pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        getFares();

    }

    private void loadUrl(String url){
        myWebView.loadUrl(url);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new CityWebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // The fade runs from fully opaque to transparent over 1000 ms, while the dialog is
                // dismissed at once.
                vanishowPanel(backCurtain,1,0,1000);
                pd.dismiss();
            }
        });
    }

    private void getFares() {

        HashMap<String, Object> userLocation = new HashMap<>();
        // Uses the pin location rather than the user's own location, so the fares are for the
        // place chosen on the map.
        userLocation.put("lat", MapHandler.getPinLocation().latitude);
        userLocation.put("lon", MapHandler.getPinLocation().longitude);

        HashMap<String, Object> params = new HashMap<>();
        params.put("userLocation", userLocation);

        ParseCloud.callFunctionInBackground("getFares", params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> map, ParseException e) {
                if(e == null){
                    // The reply must include a "success" Boolean; on true, "data" is read as the
                    // URL.
                    boolean success = (boolean)map.get("success");
                    if(success){
                        String url = (String)map.get("data");
                        loadUrl(url);
                    } else {
                        pd.dismiss();
                        Toast.makeText(FaresActivity.this, "No se pudo cargar la página, por favor intenta más tarde.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    e.printStackTrace();
                    pd.dismiss();
                    Toast.makeText(FaresActivity.this, "No se pudo cargar la página, por favor intenta más tarde.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Animates the view's alpha from disFrom to disTo over msec milliseconds, setting it on each
     * frame. With 1, 0 and 1000, the default easing gives about 0.5 at 500 ms. The view stays in
     * the layout when it reaches zero.
     */
    public void vanishowPanel(final LinearLayout view, final float disFrom, final float disTo, final int msec) {
        ValueAnimator alpha = ValueAnimator.ofFloat(disFrom, disTo);
        alpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                float animatedValue = (float)updatedAnimation.getAnimatedValue();
                view.setAlpha(animatedValue);
            }
        });

        alpha.setDuration(msec);
        alpha.start();
    }

    @Override
    public void onClick(View v) {
        if(v == imageViewAtras){
            finish();
        }

    }

}
