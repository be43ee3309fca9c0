/*
 * Shows the helper-destination step of a trip on top of MainActivity. Once its view exists, it
 * records the step on the MapHandler singleton, starts the destination pin animation and adds pads
 * to its linear layout. Tapping the button shows progress, sets the destination through the
 * activity and resets the trip price on the TripHandler singleton. Every step in onViewCreated
 * calls into the stored activity, so the fragment has to be attached to a MainActivity.
 */
package com.gallevan.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gallevan.R;
import com.gallevan.activities.MainActivity;
import com.gallevan.control.MapHandler;
import com.gallevan.control.TripHandler;

public class AddressHelperFragment extends Fragment {

    /**
     * Assigned in onAttach only when the host context is a MainActivity; otherwise it stays null.
     */
    MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_address_helper, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity){
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Button setHelperDest = (Button) view.findViewById(R.id.setHelperDestinobtn);

        // Runs each time the view is created, before the pin animation starts, so the map handler
        // holds this step name while the fragment is on screen.
        MapHandler.getInstance().setHelperStep("onTrip-helperAddress");

        // Set component

        //Add animation
        mainActivity.animateHelperDestinationPin();

        //Set listener
        setHelperDest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is shown before the destination is set, and this listener never hides
                // it again.
                mainActivity.showProgressDialog();

                mainActivity.setDestinationLocation();

                //Reset trip price
                TripHandler.getInstance().tripPriceReset();
            }
        });

        // Add pads

        LinearLayout layout = (LinearLayout)view.findViewById(R.id.linear_address_helper);

        mainActivity.setPads(false,layout);
    }
}
