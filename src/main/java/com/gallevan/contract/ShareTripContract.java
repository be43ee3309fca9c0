/*
 * Declares roles for sharing a trip. The presenter is set up by city and trip status, the model
 * reads the Parse cloud config, and the view toggles the button, shows its state and starts a
 * share intent.
 */
package com.gallevan.contract;

import com.parse.ParseConfig;

import rx.Observable;

public interface ShareTripContract {
    interface Model {
        Observable<ParseConfig> getCloudConfig();
    }

    interface View {
        void toggleButtonVisibility(int visibility);
        void showActiveState();
        void showInactiveState();
        void startShareTripIntent(String shareUrl);
    }

    interface Presenter {
        void initConfig(String city);
        void initShare();
        void setState(String status);
    }
}
