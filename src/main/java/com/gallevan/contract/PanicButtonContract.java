/*
 * Declares roles for a panic button. The view shows four states (default, holding, received and
 * waiting), plus visibility and callouts. The model reads the Parse cloud config, refetches a trip
 * and sends a help alert built from a data map, each as an RxJava observable.
 */
package com.gallevan.contract;

import com.parse.ParseConfig;
import com.parse.ParseObject;

import java.util.HashMap;

import rx.Observable;

public interface PanicButtonContract {
    interface View {
        void togglePanicButtonVisibility(int visibility);
        void showCallout(String message);
        void setDefaultState();
        void setOnHoldingState();
        void setOnReceivedState();
        void setOnWaitingState();
    }

    interface Presenter {
        void setCallout(String message);
        void getCloudConfig(String configName);
        void setState(String state);
        void startPanicAlarm();
        void toggleButtonByConfig();
    }

    interface Model {
        Observable<ParseConfig> getCloudConfig();
        Observable<String> sendHelpAlert(HashMap<String, Object> alertData);
        Observable<ParseObject> fetchTrip(ParseObject trip);
    }
}
