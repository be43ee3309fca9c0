/*
 * Presenter for the Circulo i card screen. findCirculoiCard loads the user's saved card and hands
 * name, number, month and year to the view as a map. addCardButtonOnClick checks that the same
 * four fields are filled in before asking the model to save them. Both model calls run on a new
 * background thread and deliver results on the Android main thread, so every view call happens on
 * the UI thread. The loading indicator is shown before each request and hidden in both its success
 * and error callbacks.
 */
package com.gallevan.presenter;

import com.gallevan.R;
import com.gallevan.contract.CirculoiContract;
import com.gallevan.datamanager.CirculoiModel;
import com.parse.ParseObject;

import java.util.HashMap;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CirculoiPresenter implements CirculoiContract.Presenter {
    private CirculoiContract.View view;
    private CirculoiModel model = new CirculoiModel();
    /**
     * Passed as the second argument of the success message after a save; the empty-fields message
     * passes null there instead.
     */
    private static String CLOSE_ACTIVITY = "closeActivity";

    public CirculoiPresenter(CirculoiContract.View view) {
        this.view = view;
    }

    @Override
    public void findCirculoiCard(String userId) {
        view.showLoading(R.string.circuloi_looking_for_card);

        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", userId);

        model.findCirculoiCard(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ParseObject>() {
                    @Override
                    public void call(ParseObject circuloiCard) {
                        view.hideLoading();
                        setCardInfo(circuloiCard);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        view.hideLoading();
                        throwable.printStackTrace();
                    }
                });
    }

    @Override
    public void addCardButtonOnClick(HashMap<String, Object> params) {
        // Validation runs before any loading indicator or request, so a blank field never reaches
        // the model.
        if (checkEmptyFields(params)) {
            view.showMessage(R.string.circuloi_empty_fields, null);
        } else {
            view.showLoading(R.string.circuloi_adding_card);

            model.addCard(params)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ParseObject>() {
                        @Override
                        public void call(ParseObject circuloi) {
                            view.hideLoading();
                            // The success message carries CLOSE_ACTIVITY, while the error branch
                            // shows the server's exception message instead.
                            view.showMessage(R.string.circuloi_card_successfully_saved, CLOSE_ACTIVITY);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            view.hideLoading();
                            view.showError(throwable.getMessage());
                            throwable.printStackTrace();
                        }
                    });
        }
    }

    @Override
    public void backButtonOnClick() {
        view.closeActivity();
    }

    /**
     * Renames server fields to the keys the view and checkEmptyFields use. The "vence" value must
     * contain a slash: "08/25" splits into month "08" and year "25".
     */
    private void setCardInfo(ParseObject circuloiCard) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("name", circuloiCard.getString("nombre"));
        params.put("number", circuloiCard.getString("idCirculoi"));

        String[] vence = circuloiCard.getString("vence").split("/");
        params.put("month", vence[0]);
        params.put("year", vence[1]);

        view.setCardInfo(params);
    }

    /**
     * Checks name, number, month and year in that order and returns true at the first blank one.
     * Whitespace counts as blank, since "  " trims to "". Each key must be present with a non-null
     * value, or toString throws.
     */
    public Boolean checkEmptyFields(HashMap<String, Object> params) {
        if (params.get("name").toString().trim().isEmpty()) {
            return true;
        } else if (params.get("number").toString().trim().isEmpty()) {
            return true;
        } else if (params.get("month").toString().trim().isEmpty()) {
            return true;
        }  else if (params.get("year").toString().trim().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }
}
