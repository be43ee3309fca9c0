/*
 * Drives a panic button view from cloud configuration and from the trip held by TripHandler.
 * getCloudConfig decides by city whether the button is shown. When it is, it fetches the trip so
 * analyzeTripForPanicAlert can restore the button state from the trip's panicAlert status, and
 * startPanicAlarm sends an alert for that same trip. Each remote call runs on a new thread and
 * delivers its result on the Android main thread, so the view is only touched on the UI thread.
 * State changes all go through setState, which maps state strings onto view methods.
 */
package com.gallevan.presenter;

import android.view.View;

import com.gallevan.contract.PanicButtonContract;
import com.gallevan.control.TripHandler;
import com.gallevan.datamanager.PanicButtonModel;
import com.parse.ParseConfig;
import com.parse.ParseObject;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PanicButtonPresenter implements PanicButtonContract.Presenter {

    private PanicButtonContract.View view;
    private PanicButtonModel model;
    /**
     * Starts false, so the button is hidden until a config lookup enables it. getCloudConfig sets
     * it to true for an enabled city and back to false when the config value cannot be parsed as
     * JSON.
     */
    private boolean buttonAvailability;

    public PanicButtonPresenter(PanicButtonContract.View panicButtonView) {
        this.view = panicButtonView;
        model = new PanicButtonModel();
        buttonAvailability = false;
    }

    @Override
    public void startPanicAlarm() {
        // Reads the object id of the trip stored in TripHandler, so a trip must already be held
        // there before the alarm is started.
        String tripId = TripHandler.getInstance().getTrip().getTrip().getObjectId();
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("tripId", tripId);
        model.sendHelpAlert(parameters)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String successResult) {
                        // Only this exact reply moves the view to the waiting state and shows the
                        // received callout; any other string leaves the view unchanged.
                        if (successResult.contentEquals("Succesfully defined")) {
                            view.showCallout("PANIC_CALLOUT_ALERT_RECEIVED");
                            setState("PANIC_BUTTON_STATE_WAITING");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        // A failed request returns the button to its default look.
                        setState("PANIC_BUTTON_STATE_DEFAULT");
                    }
                });
    }

    @Override
    public void setState(String value) {
        // An empty string is ignored and leaves the view as it is; any unknown non-empty value
        // falls through to the default state.
        if (!value.isEmpty()) {
            switch (value) {
                case "PANIC_BUTTON_STATE_DEFAULT":
                    view.setDefaultState();
                    break;
                case "PANIC_BUTTON_STATE_HOLDING":
                    view.setOnHoldingState();
                    break;
                case "PANIC_BUTTON_STATE_WAITING":
                    view.setOnWaitingState();
                    break;
                case "PANIC_BUTTON_STATE_CONFIRMED":
                    view.setOnReceivedState();
                    break;
                // A finished help request gets the same look as the default state, e.g. status
                // "finished" from analyzeTripForPanicAlert ends here and calls setDefaultState.
                case "PANIC_BUTTON_STATE_HELP_FINISHED":
                    view.setDefaultState();
                    break;
                default:
                    view.setDefaultState();
                    break;
            }
        }
    }

    @Override
    public void getCloudConfig(final String city) {
        model.getCloudConfig()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ParseConfig>() {
                    @Override
                    public void call(ParseConfig parseConfig) {
                        try {
                            // The config value is turned to text and parsed as a JSON object keyed
                            // by city. For example, {"A": true} with city "A" makes the button
                            // available and starts a trip fetch, while a missing key or false
                            // leaves buttonAvailability as it was.
                            JSONObject userPanicButton = new JSONObject(parseConfig.get("userPanicButton").toString());
                            if (userPanicButton.has(city) && userPanicButton.getBoolean(city)) {
                                buttonAvailability = true;
                                TripHandler tripHandler = TripHandler.getInstance();
                                ParseObject tripParse = tripHandler.getTrip().getTrip();
                                fetchTrip(tripParse);
                            }
                            // Runs whether or not the city matched, so visibility is refreshed
                            // after every successful config read.
                            toggleButtonByConfig();
                        } catch (JSONException e) {
                            buttonAvailability = false;
                            toggleButtonByConfig();
                            e.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Only logged; button visibility stays unchanged when the config cannot be
                        // loaded.
                        throwable.printStackTrace();
                    }
                });
    }

    private void fetchTrip(ParseObject tripObject) {
        model.fetchTrip(tripObject).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ParseObject>() {
                    @Override
                    public void call(ParseObject parseObject) {
                        analyzeTripForPanicAlert(parseObject);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    private void analyzeTripForPanicAlert(ParseObject parseObject) {
        // Replaces the trip held by TripHandler with the freshly fetched object before reading it,
        // so later reads such as startPanicAlarm see the refreshed trip.
        TripHandler.getInstance().getTrip().setTrip(parseObject);
        try {
            if (parseObject.has("panicAlert")) {
                JSONObject panicAlert = parseObject.getJSONObject("panicAlert");
                if (panicAlert != null) {
                    // Status "active" maps to waiting, "onProcess" to confirmed, "finished" to
                    // help finished, and any other status to default. A trip with no panicAlert
                    // field leaves the state untouched.
                    if (panicAlert.getString("status").contentEquals("active")) {
                        setState("PANIC_BUTTON_STATE_WAITING");
                    } else if (panicAlert.getString("status").contentEquals("onProcess")) {
                        setState("PANIC_BUTTON_STATE_CONFIRMED");
                    } else if (panicAlert.getString("status").contentEquals("finished")) {
                        setState("PANIC_BUTTON_STATE_HELP_FINISHED");
                    } else {
                        setState("PANIC_BUTTON_STATE_DEFAULT");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void toggleButtonByConfig() {
        // VISIBLE when enabled and GONE otherwise, so a hidden button also takes no layout space.
        view.togglePanicButtonVisibility(buttonAvailability ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setCallout(String value) {
        // An empty value shows no callout.
        if (!value.isEmpty()) {
            view.showCallout(value);
        }
    }
}
