/*
 * Declares view, presenter and model roles for a card screen. The presenter receives a user id and
 * button clicks, the model answers card lookups and additions with Parse objects as RxJava
 * observables, and the view shows card data, loading, messages and errors.
 */
package com.gallevan.contract;

import com.parse.ParseObject;

import java.util.HashMap;

import rx.Observable;

public interface CirculoiContract {

    interface View {
        void setCardInfo(HashMap<String, Object> card);
        void closeActivity();
        void showMessage(int title, String message);
        void showError(String errorMessage);
        void showLoading(int message);
        void hideLoading();
    }

    interface Presenter {
        /**
         * The presenter takes only the user id, while the model takes a data map.
         */
        void findCirculoiCard(String userId);
        void addCardButtonOnClick(HashMap<String, Object> card);
        void backButtonOnClick();
    }

    interface Model {
        Observable<ParseObject> findCirculoiCard(HashMap<String, Object> data);
        Observable<ParseObject> addCard(HashMap<String, Object> data);
    }
}
