package com.gallevan.contract;

/**
 * Action sets the fare multiplier and its visibility; View shows the announcement using a string
 * resource id.
 */
public interface DynamicFaresContract {
    interface View {
        void setAnnouncementVisibility(Boolean visibility);
        void setAnnouncementTextView(int stringResId);
    }

    interface Action {
        void setDynamicFareMultiplier(Double multiplier);
        void setDynamicFareMultiplierVisibility(Boolean visibility);
    }

    interface DataManager {

    }
}
