// Stand-in for the Conekta SDK set-up; nothing is sent anywhere.
package io.conekta.conektasdk;

import android.app.Activity;

public class Conekta {

    /** Any key is accepted; the stand-in uses none. */
    public static void setPublicKey(String publicKey) {
    }

    public static void collectDevice(Activity activity) {
    }
}
