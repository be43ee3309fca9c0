// Stand-in for the Stripe client: createToken answers, on the main thread, with a token made from the card data, or an error for a number failing the Luhn check or a past expiry.
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {

    /** Any key is accepted; the stand-in uses none. */
    public Stripe(String publishableKey) {
    }

    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!card.validateNumber()) {
                    callback.onError(new Exception("Your card number is incorrect."));
                } else if (!card.validateExpiryDate()) {
                    callback.onError(new Exception("Your card's expiration date is invalid."));
                } else {
                    String number = card.getNumber();
                    callback.onSuccess(new Token("tok_stripe_" + number.substring(number.length() - 4)
                            + "_" + card.getExpMonth() + "_" + card.getExpYear()));
                }
            }
        });
    }
}
