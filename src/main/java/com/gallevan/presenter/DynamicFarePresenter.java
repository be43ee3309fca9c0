/*
 * Shows or hides the dynamic fare announcement on the view. The announcement is shown only for a
 * multiplier in the range above 1 up to 5. A null multiplier, a null visibility flag and
 * out-of-range values all hide it.
 */
package com.gallevan.presenter;

import com.gallevan.R;
import com.gallevan.contract.DynamicFaresContract;

public class DynamicFarePresenter implements DynamicFaresContract.Action {

    private DynamicFaresContract.View dynamicFareView;

    public DynamicFarePresenter(DynamicFaresContract.View view) {
        this.dynamicFareView = view;
    }

    @Override
    public void setDynamicFareMultiplier(Double dynamicFareMultiplier) {
        if (dynamicFareMultiplier == null) {
            this.dynamicFareView.setAnnouncementVisibility(false);
            return;
        }

        // The lower bound is exclusive and the upper bound inclusive. For example, 1.0 hides the
        // text, 1.5 and 5.0 show it, and 5.1 hides it. The text is set before visibility is turned
        // on.
        if (dynamicFareMultiplier > 1 && dynamicFareMultiplier <= 5) {
            this.dynamicFareView.setAnnouncementTextView(R.string.default_dynamic_fare_announcement);
            this.dynamicFareView.setAnnouncementVisibility(true);
        } else {
            this.dynamicFareView.setAnnouncementVisibility(false);
        }
    }

    @Override
    public void setDynamicFareMultiplierVisibility(Boolean isVisible) {
        // A null flag is treated as hidden rather than unboxed, which would throw.
        if (isVisible == null) {
            this.dynamicFareView.setAnnouncementVisibility(false);
            return;
        }

        this.dynamicFareView.setAnnouncementVisibility(isVisible);
    }
}
