/*
 * Activates a promo code through the model and hands the result list to the view, which builds a
 * callout from it. A progress dialog is shown before the request and hidden on both the success
 * and the error path. A failed request shows a fixed cloud-failure callout instead of the result.
 */
package com.gallevan.presenter;

import com.gallevan.R;
import com.gallevan.contract.PromoCodeContract;
import com.gallevan.datamanager.PromoCodeModel;

import java.util.ArrayList;
import java.util.HashMap;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PromoCodePresenter implements PromoCodeContract.Presenter {

    private PromoCodeContract.View view;
    private PromoCodeContract.Model model;

    public PromoCodePresenter(PromoCodeContract.View promoCodeView) {
        this.view = promoCodeView;
        model = new PromoCodeModel();
    }

    @Override
    public void setPromoCode(String value) {
        //activate the promocode and show the result to the user
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The entered code is passed unchanged as the single request parameter.
        params.put("codigo", value);
        view.toggleProgressDialog(true);
        model.activatePromoCode(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ArrayList>() {
                    @Override
                    public void call(ArrayList arrayList) {
                        // The callout is configured before the dialog closes, and the list is
                        // passed to the view as received.
                        setCalloutByResult(arrayList);
                        view.toggleProgressDialog(false);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.getStackTrace();
                        view.toggleProgressDialog(false);
                        // Shown for any error, with no detail from the throwable reaching the
                        // user.
                        view.showPromoCallout(R.string.promo_code_callout_cloud_fail_title, R.string.promo_code_callout_cloud_fail_message, null);
                    }
                });
    }

    @Override
    public void setCalloutByResult(ArrayList arrayList) {
        view.configPromoCallout(arrayList);
    }
}
