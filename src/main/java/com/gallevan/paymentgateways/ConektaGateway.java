/*
 * Wraps the Conekta SDK to turn a card into a token. init gives Conekta the public key and the
 * activity. createCardObj keeps one Card, and createToken passes that Card to a Token the caller
 * owns. The calls must run in the order init, createCardObj, createToken, and createToken always
 * sends the card built last.
 */
package com.gallevan.paymentgateways;

import android.app.Activity;

import io.conekta.conektasdk.Card;
import io.conekta.conektasdk.Conekta;
import io.conekta.conektasdk.Token;

/**
 * Turns the card data into a Conekta token. The caller builds the Token and listens on it; the
 * listener gets the token object, whose "id" is the token, or an error object without "id".
 */
public class ConektaGateway {

    private static final String PUBLIC_KEY = "key_gallevan";
    private Card card;

    public void init(Activity activity) {
        Conekta.setPublicKey(PUBLIC_KEY);
        Conekta.collectDevice(activity);
    }

    /**
     * Month and year as typed in the card form, e.g. "08" and "27".
     */
    public void createCardObj(String name, String number, String cvc, String expMonth, String expYear) {
        card = new Card(name, number, cvc, expMonth, expYear);
    }

    public void createToken(Token token) {
        token.create(card);
    }
}
