package com.gallevan.receivers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.gallevan.interfaces.AddressInterface;

public class AddressResultReceiver extends ResultReceiver {


    private AddressInterface.View view;
    private String Activity;

    public AddressResultReceiver(Handler handler, String Activity, AddressInterface.View view) {
        super(handler);
        this.Activity = Activity;
        this.view = view;

    }

    /**
     *  Receives the address lookup result and passes it to the view.
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {

        // The address string or an error message sent from the service.
        String mAddressOutput = resultData.getString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");

        // Update the view only if an address was found.
        if (resultCode == 0) {
            // Any Activity value other than exactly "MyPlacesActivity" is treated as the trip
            // flow.
            if(Activity.contentEquals("MyPlacesActivity")) {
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
