/*
 * Builds one Stripe Card from the form fields and turns it into a Stripe token, which reaches the
 * caller's callback. The card object is kept between calls, so validateCard and createToken always
 * act on the most recent createCardObj.
 */
package com.gallevan.paymentgateways;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;

/**
 * Turns the card data into a Stripe token. createCardObj must be called before validateCard and
 * createToken.
 */
public class StripeGateway {

    private static final String PUBLISHABLE_KEY = "pk_test_gallevan";
    private Card card;

    public void createCardObj(String number, int expMonth, int expYear, String cvc,
                              String name, String addressLine1, String addressZip) {
        card = new Card(number, expMonth, expYear, cvc);
        card.setName(name);
        card.setAddressLine1(addressLine1);
        card.setAddressZip(addressZip);
    }

    /**
     * Checks the number (Luhn), the expiry and the security code of the card last built.
     */
    public boolean validateCard() {
        return card.validateCard();
    }

    /**
     * The token or the error arrives later in the callback, on the main thread.
     */
    public void createToken(TokenCallback callback) {
        // A new Stripe client is built on every call with the fixed publishable key, and the
        // stored card is passed to it as it stands.
        new Stripe(PUBLISHABLE_KEY).createToken(card, callback);
    }
}
