/*
 * An edit field whose touch handling consumes every event without passing it to the base class, so
 * the stock text-field touch logic never runs; a finger lift is turned into a click instead.
 */
package com.gallevan.paymentkit.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Evita que al escribir en el EditText se muestre el teclado nativo del componente.
 */
public class InterceptEditText extends AppCompatEditText {
    private static final String TAG = "InterceptEditText";

    public InterceptEditText(Context context) {
        super(context);
        setup();
    }

    public InterceptEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        // An empty listener still makes the view clickable, so the performClick call in
        // onTouchEvent has a listener to run.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Returns true for every action, so no event reaches super.onTouchEvent. Only ACTION_UP does
     * any work.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;

            case MotionEvent.ACTION_UP:
                performClick();
        }

        return true;
    }
}
