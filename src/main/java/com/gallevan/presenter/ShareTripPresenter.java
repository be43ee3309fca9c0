/*
 * Shows or hides a share-trip button according to cloud configuration and starts the share intent
 * with a URL from that configuration. initConfig looks for the given city in the "activeCities"
 * list of the "shareTripUser" config. A match enables the button and stores the config's "url",
 * which initShare later passes to the view. Results arrive on the Android main thread, and
 * visibility is refreshed after success, parse failure and request failure alike.
 */
package com.gallevan.presenter;

import android.view.View;

import com.gallevan.contract.ShareTripContract;
import com.gallevan.datamanager.ShareTripModel;
import com.parse.ParseConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/*
 * This class of control intermediates between the Data and View
 */
public class ShareTripPresenter implements ShareTripContract.Presenter {
    private boolean buttonAvailability;
    private ShareTripContract.View view;
    /**
     * Stays null until a matching city is found in a config that also has a "url" entry; initShare
     * passes it on as it is.
     */
    private String shareUrl;
    private ShareTripModel model;

    public ShareTripPresenter(ShareTripContract.View view) {
        buttonAvailability = false;
        this.view = view;
        model = new ShareTripModel();
    }

    @Override
    public void initConfig(final String city) {
        model.getCloudConfig()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ParseConfig>() {
                    @Override
                    public void call(ParseConfig parseConfig) {
                        try {
                            JSONObject shareTripConfig = parseConfig.getJSONObject("shareTripUser");
                            if (shareTripConfig.has("activeCities")) {
                                JSONArray activeCities = shareTripConfig.getJSONArray("activeCities");
                                // City names are compared exactly. For example, activeCities
                                // ["A","B"] with city "B" matches at index 1, which sets the flag
                                // and stops the loop.
                                for (int i = 0; i < activeCities.length(); i++) {
                                    if (activeCities.getString(i).contentEquals(city)) {
                                        buttonAvailability = true;
                                        if (shareTripConfig.has("url")) {
                                            shareUrl = shareTripConfig.getString("url");
                                        }
                                        break;
                                    }
                                }
                            }
                            toggleButtonByConfig();
                        } catch (JSONException e) {
                            // A malformed config still refreshes visibility, using whatever value
                            // the flag holds at that point.
                            e.printStackTrace();
                            toggleButtonByConfig();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        toggleButtonByConfig();
                    }
                });
    }

    private void toggleButtonByConfig() {
        view.toggleButtonVisibility(buttonAvailability ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initShare() {
        view.startShareTripIntent(shareUrl);
    }

    @Override
    public void setState(String action) {
        // Both checks run independently; a value matching neither leaves the view unchanged.
        if (action.contentEquals("SHARE_TRIP_ACTIVE_STATE")) {
            view.showActiveState();
        }
        if (action.contentEquals("SHARE_TRIP_INACTIVE_STATE")) {
            view.showInactiveState();
        }
    }
}
