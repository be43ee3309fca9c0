/*
 * Collects a name and a type for a new place, then a location from the autocomplete fragment, and
 * stores the result in the local database. Both steps share one layout: setStep shows one
 * LinearLayout and hides the other, and records the current step in step, which onBackPressed
 * reads to choose between going back a step and finishing. placeName and placeType are captured
 * when the next button is pressed and read much later by savePlace. Picking a suggestion starts
 * FetchAddressIntentService, and its answer, success or failure, always ends in savePlace, which
 * opens MyPlacesActivity and finishes this screen.
 */
package com.gallevan.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.gallevan.helpers.CustomProgressDialog;
import com.gallevan.intents.FetchAddressIntentService;
import com.gallevan.storedata.DatabaseHandler;
import com.gallevan.storedata.Place;
import com.gallevan.utils.Constants;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.model.LatLng;

/**
 * Adds a saved place in two steps. STEP_ADDING_PLACE_NAME asks for the name and the type ("Hogar",
 * "Trabajo" or "Otro"); STEP_ADDING_PLACE_LOCATION picks the address with Google autocomplete.
 * The place is stored in the local database, where the places list, its detail and the pickup
 * search read it, then the list of places is opened. The screens that open this one finish
 * themselves.
 */
public class AddPlaceActivity extends FragmentActivity implements View.OnClickListener {

    private LinearLayout imageViewAtras;
    private LinearLayout addPlaceNameStep;
    private LinearLayout addPlaceLocationStep;
    private EditText placeNameEditText;
    private RadioGroup placeTypeGroup;
    private Button nextStepButton;
    private PlaceAutocompleteFragment fragment;
    private CustomProgressDialog customProgressDialog;

    /**
     * Set only by setStep; onCreate calls setStep last, so the field is never null by the time
     * onBackPressed can compare it.
     */
    private String step;
    /**
     * Captured in onClick when the name step is left and read in savePlace from the receiver
     * callback; both stay null until the name step has passed.
     */
    private String placeName;
    private String placeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_place);
        MapHandler.getInstance().setStatusMain(false);

        imageViewAtras = (LinearLayout) findViewById(R.id.imageViewAtras);
        addPlaceNameStep = (LinearLayout) findViewById(R.id.addPlaceNameStep);
        addPlaceLocationStep = (LinearLayout) findViewById(R.id.addPlaceLocationStep);
        placeNameEditText = (EditText) findViewById(R.id.placeNameEditText);
        placeTypeGroup = (RadioGroup) findViewById(R.id.placeTypeGroup);
        nextStepButton = (Button) findViewById(R.id.nextStepButton);
        imageViewAtras.setOnClickListener(this);
        nextStepButton.setOnClickListener(this);

        customProgressDialog = new CustomProgressDialog(this);

        // The autocomplete is a platform fragment declared in the layout, so it is found through
        // getFragmentManager and not the support fragment manager.
        fragment = (PlaceAutocompleteFragment) getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        // Results are biased to the area shown on the main map, when there is one.
        if (MapHandler.getInstance().getmMap() != null) {
            fragment.setBoundsBias(MapHandler.getInstance().getmMap().getProjection().getVisibleRegion().latLngBounds);
        }
        fragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(com.google.android.gms.location.places.Place place) {
                // The place's display name goes along as the fallback address, used when the
                // geocoder finds nothing.
                fetchAddress(place.getLatLng(), place.getName().toString());
            }

            @Override
            public void onError(Status status) {
            }
        });

        // Starting on the name step also initializes step.
        setStep(Constants.STEP_ADDING_PLACE_NAME);
    }

    @Override
    public void onClick(View v) {
        if (v == imageViewAtras) {
            onBackPressed();
        } else if (v == nextStepButton) {
            // Trimmed first, so a name of only spaces counts as empty and keeps the user on this
            // step.
            placeName = placeNameEditText.getText().toString().trim();
            if (placeName.isEmpty()) {
                placeNameEditText.setError(getString(R.string.required_input));
                return;
            }
            // Read now because the radio group is hidden once the location step shows.
            placeType = getSelectedPlaceType();
            setStep(Constants.STEP_ADDING_PLACE_LOCATION);
        }
    }

    /**
     * From the location step, back returns to the name step.
     */
    @Override
    public void onBackPressed() {
        if (step.contentEquals(Constants.STEP_ADDING_PLACE_LOCATION)) {
            setStep(Constants.STEP_ADDING_PLACE_NAME);
        } else {
            finish();
        }
    }

    /**
     * Leaving the name step hides the keyboard, which would otherwise stay open over the
     * autocomplete field.
     */
    private void setStep(String step) {
        this.step = step;
        if (step.contentEquals(Constants.STEP_ADDING_PLACE_NAME)) {
            addPlaceNameStep.setVisibility(View.VISIBLE);
            addPlaceLocationStep.setVisibility(View.GONE);
        } else {
            hideKeyboard();
            addPlaceNameStep.setVisibility(View.GONE);
            addPlaceLocationStep.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The stored type must be exactly "Hogar", "Trabajo" or "Otro"; the places list picks its icon
     * from it.
     */
    private String getSelectedPlaceType() {
        switch (placeTypeGroup.getCheckedRadioButtonId()) {
            case R.id.placeTypeHogar:
                return "Hogar";
            case R.id.placeTypeTrabajo:
                return "Trabajo";
            default:
                return "Otro";
        }
    }

    /**
     * The address is resolved by FetchAddressIntentService, as for the places imported from
     * Parse. If it finds none, the name of the chosen place is stored as the address.
     */
    private void fetchAddress(final LatLng latLng, final String placeAddressName) {
        // Shown before the service starts; it is hidden only in savePlace, which every reply
        // reaches.
        customProgressDialog.showDialog();

        // new Handler() binds to the calling thread, here the main thread, so onReceiveResult can
        // touch views and start an activity.
        ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                String address = placeAddressName;
                // Example: when the geocoder finds nothing, the service replies FAILURE_RESULT and
                // the place is saved with its autocomplete name as the address.
                if (resultCode == Constants.SUCCESS_RESULT) address = resultData.getString(Constants.RESULT_DATA_KEY);
                savePlace(latLng, address);
            }
        };

        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra(Constants.RECEIVER, resultReceiver);
        // The Location only carries the coordinates; the service reads latitude and longitude from
        // it.
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        intent.putExtra(Constants.LOCATION_DATA_EXTRA, location);
        startService(intent);
    }

    private void savePlace(LatLng latLng, String address) {
        // Longitude goes before latitude in this constructor.
        Place place = new Place(placeName, latLng.longitude, latLng.latitude, address, placeType);
        // The list opened next reads from the same local database, so the new place shows there.
        new DatabaseHandler(this).addPlace(place);

        customProgressDialog.hideDialog();
        // Finishing right after opening the list keeps this form out of the back stack.
        startActivity(new Intent(this, MyPlacesActivity.class));
        finish();
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(placeNameEditText.getWindowToken(), 0);
    }
}
