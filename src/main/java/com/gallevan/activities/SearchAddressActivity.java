/*
 * Lets the user set a destination from places saved in the local database or from Google Places
 * autocomplete, or hand off to picking it on the map. Each choice is passed to the running
 * MainActivity through its static getInstance and to the MapHandler and TripHandler singletons,
 * and then the activity finishes with a result code. MapHandler's current step decides what
 * follows. In the drop-off or car-selection steps, a saved place triggers a fare estimate and the
 * map option sets a destination pin. In any other step the fare is reset and the map option
 * switches to an on-trip address helper. The saved list is stored in PlacesHandler so a clicked
 * row can be resolved by position.
 */
package com.gallevan.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.gallevan.control.PlacesHandler;
import com.gallevan.control.TripHandler;
import com.gallevan.helpers.ToastMessages;
import com.gallevan.models.ItemPlaces;
import com.gallevan.models.MisLugaresAdapter;
import com.gallevan.storedata.DatabaseHandler;
import com.gallevan.storedata.Place;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SearchAddressActivity extends AppCompatActivity {
    public static ArrayList<ItemPlaces> Items;
    PlaceAutocompleteFragment fragment;
    PlacesHandler placesHandler;
    ListView listView;
    LinearLayout imageViewAtras, setAddressInMap;
    /**
     * Raw list of saved places; a row click casts its element to Place.
     */
    List lugares = new LinkedList();
    DatabaseHandler db;
    Place place;
    ToastMessages message;
    Context con;
    private Dialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address);

        message = new ToastMessages(this);

        placesHandler = PlacesHandler.getInstance(getApplicationContext());

        listView = (ListView) findViewById(R.id.listaMisLugares);
        setAddressInMap = (LinearLayout) findViewById(R.id.setAddressInMap);

        con = this;

        Items = new ArrayList<ItemPlaces>();
        pd = new Dialog(this);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.setContentView(R.layout.my_progress);
        pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pd.setCanceledOnTouchOutside(false);

        place = new Place();
        imageViewAtras = (LinearLayout) findViewById(R.id.imageViewAtras);
        imageViewAtras.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Llenar DropOff Address Places
        db = new DatabaseHandler(getApplicationContext());
        // Read once in onCreate; the same list is passed to PlacesHandler and to the adapter, so a
        // clicked position refers to the same order in both.
        lugares = db.getAllPlaces();

        placesHandler.setObjMisLugares(lugares);
        setAddressInMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three step names count as choosing the drop-off; in those the map is asked for a
                // destination pin, in any other step the helper step is set to
                // onTrip-helperAddress before MainActivity shows its address helper.
                if (MapHandler.getInstance().getStep().contentEquals("dropOffLocationFragment-google") || MapHandler.getInstance().getStep().contentEquals("dropOffLocationFragment") || MapHandler.getInstance().getStep().contentEquals("stepsObtainCarFragment")) {

                    MainActivity.getInstance().setPinDestination();

                } else {
                    MapHandler.getInstance().setHelperStep("onTrip-helperAddress");
                    MainActivity.getInstance().setAddressHelper();
                }

                // Returns RESULT_CANCELED here; only picking a saved place returns RESULT_OK.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // With no saved places no adapter or click listener is set, so the list stays empty.
        if (!lugares.isEmpty()) {
            final MisLugaresAdapter adapter;
            adapter = new MisLugaresAdapter(this, R.layout.row_places, lugares);
            listView.setAdapter(adapter);


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View row,
                                        final int position, long id) {

                    // Read back from PlacesHandler by the clicked position.
                    place = (Place) placesHandler.getObjMisLugares().get(position);

                    // Location with an empty provider name, used only to carry the saved latitude
                    // and longitude.
                    Location locationAux = new Location("");
                    locationAux.setLatitude(place.getLatitud());
                    locationAux.setLongitude(place.getLongitud());

                    // Destination location, address and display name are all set in MapHandler
                    // before the fare is estimated or reset below.
                    MainActivity.getInstance().setFetchingAddress(true);
                    MapHandler.getInstance().setDestinationLocation(locationAux);
                    MapHandler.getInstance().setDestinationAddress(place.getDireccion());
                    MapHandler.getInstance().setFrontDropOffAddress(place.getNombre());

                    // Same three-step test as the map option: in drop-off steps a new fare is
                    // estimated, in any other step the trip price is reset.
                    if (MapHandler.getInstance().getStep().contentEquals("dropOffLocationFragment-google") || MapHandler.getInstance().getStep().contentEquals("dropOffLocationFragment") || MapHandler.getInstance().getStep().contentEquals("stepsObtainCarFragment")) {
                        TripHandler.getInstance().estimateFare();

                    } else {
                        TripHandler.getInstance().tripPriceReset();
                    }

                    setResult(RESULT_OK);
                    finish();
                }
            });
        }

        // 50 dp to pixels, rounded: at density 3.0 this is (int)150.5 = 150 px, used for both
        // sides of the search button.
        int buttonSize = (int) (50 * con.getResources().getDisplayMetrics().density + 0.5f);

        fragment = (PlaceAutocompleteFragment) getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        ((EditText) fragment.getView().findViewById(R.id.place_autocomplete_search_input)).setTextSize(18);
        ((EditText) fragment.getView().findViewById(R.id.place_autocomplete_search_input)).setAllCaps(true);
        ((EditText) fragment.getView().findViewById(R.id.place_autocomplete_search_input)).setHintTextColor(getResources().getColor(R.color.blackText));
        ((EditText) fragment.getView().findViewById(R.id.place_autocomplete_search_input)).setPadding(5, 0, 0, 0);

        ViewGroup.LayoutParams param =  fragment.getView().findViewById(R.id.place_autocomplete_search_button).getLayoutParams();
        param.width = buttonSize;
        param.height = buttonSize;
        fragment.getView().findViewById(R.id.place_autocomplete_search_button).setLayoutParams(param);

        ((ImageButton) fragment.getView().findViewById(R.id.place_autocomplete_search_button)).setScaleType(ImageView.ScaleType.FIT_CENTER);

        // When the map exists, predictions are biased toward the region currently visible on it;
        // otherwise no bias is set.
        if (MapHandler.getInstance().getmMap() != null) {
            fragment.setBoundsBias(MapHandler.getInstance().getmMap().getProjection().getVisibleRegion().latLngBounds);
        }
        fragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(com.google.android.gms.location.places.Place place) {
                // The chosen Google place goes straight to MainActivity, and the result is
                // RESULT_CANCELED, as with the map option.
                MainActivity.getInstance().onPlaceSelected(place);
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onError(Status status) {
                // An error only logs a custom analytics event with the status; the screen stays
                // open.
                Answers.getInstance().logCustom(new CustomEvent("Search Address")
                        .putCustomAttribute("error", "OnError : " + status));
            }
        });
    }

    public void showPD() {
        pd.show();
    }

    /**
     * Checks for null before dismissing the progress dialog.
     */
    public void hidePD() {
        if (pd != null)
            pd.dismiss();
    }

    public void backArrow(View v) {
        // During the OnBoard or OnRoute steps the helper step is set to onTrip-helperAddress
        // before leaving with RESULT_CANCELED.
        if (MapHandler.getInstance().getStep().contentEquals("OnBoard") || MapHandler.getInstance().getStep().contentEquals("OnRoute")) {
            MapHandler.getInstance().setHelperStep("onTrip-helperAddress");
        }

        setResult(RESULT_CANCELED);
        finish();
    }
}
