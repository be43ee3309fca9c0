package com.gallevan.contract;

/**
 * Action sets the fare multiplier and its visibility; View shows the announcement using a string
 * resource index.
 */
public interface DynamicFaresContract {
    interface View {
        void setAnnouncementVisibility(Boolean visibility);
        void setAnnouncementTextView(int stringResourceIndex);
    }

    interface Action {
        void setDynamicFareMultiplier(Double multiplier);
        void setDynamicFareMultiplierVisibility(Boolean visibility);
    }

    interface DataManager {

    }
}
