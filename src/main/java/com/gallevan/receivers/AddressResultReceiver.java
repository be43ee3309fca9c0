package com.gallevan.receivers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.gallevan.interfaces.AddressInterface;
import com.gallevan.utils.Constants;

public class AddressResultReceiver extends ResultReceiver {


    private AddressInterface.View view;
    private String activityName;

    public AddressResultReceiver(Handler handler, String activityName, AddressInterface.View view) {
        super(handler);
        this.activityName = activityName;
        this.view = view;

    }

    /**
     *  Receives the address lookup result and passes it to the view.
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {

        // The address string or an error message sent from the service.
        String mAddressOutput = resultData.getString(Constants.RESULT_DATA_KEY);

        // Update the view only if an address was found.
        if (resultCode == Constants.SUCCESS_RESULT) {
            // Any activityName other than exactly "MyPlacesActivity" is treated as the trip
            // flow.
            if(activityName.contentEquals(Constants.MY_PLACES_ACTIVITY)) {
                // Bundle.getInt returns 0 when "place" is absent, so a missing index updates place
                // 0.
                int place     =  resultData.getInt("place");
                view.setPlaceAddress(mAddressOutput, place);
            }else {

                // The same address string is passed as both arguments.
                view.setTripFlowAddress(mAddressOutput, mAddressOutput);

            }
        }

    }
}
