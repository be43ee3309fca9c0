/*
 * Declares roles for redeeming a promo code. The presenter takes the code, and the model activates
 * it and emits an untyped ArrayList. The presenter passes that result on to choose which callout
 * the view shows.
 */
package com.gallevan.contract;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

import rx.Observable;

public interface PromoCodeContract {
    interface Model {
        Observable<ArrayList> activatePromoCode(HashMap<String, Object> data);
    }

    interface View {
        void showPromoCallout(int title, int message, @Nullable String buttonText);
        void toggleProgressDialog(boolean visibility);
        void configPromoCallout(ArrayList promoResult);
    }

    interface Presenter {
        void setPromoCode(String promoCode);
        void setCalloutByResult(ArrayList result);
    }
}
