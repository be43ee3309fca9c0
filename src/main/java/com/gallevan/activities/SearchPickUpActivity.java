/*
 * Lets the user pick a pickup point either from places saved in the local database or from a
 * Google Places autocomplete search, then hands the choice to the MainActivity instance and
 * closes. onCreate wires the views, styles the autocomplete field and biases its suggestions to
 * the map area visible through the MapHandler singleton. It then calls llenarPantalla, which
 * either lists the saved places or, when there are none, shows a greeting built from the Parse
 * user's first name. The add-place button leaves for AddPlaceActivity instead.
 */
package com.gallevan.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.gallevan.control.PlacesHandler;
import com.gallevan.helpers.ToastMessages;
import com.gallevan.models.ItemPlaces;
import com.gallevan.models.MisLugaresAdapter;
import com.gallevan.storedata.DatabaseHandler;
import com.gallevan.storedata.Place;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SearchPickUpActivity extends AppCompatActivity {
    ListView listview;
    Context con;
    private Dialog pd;
    /**
     * Static, so it is shared across instances; onCreate replaces it with a new empty list each
     * time the screen is created.
     */
    public static ArrayList<ItemPlaces> Items;
    LinearLayout imageViewAtras;
    Place place;
    DatabaseHandler db;
    /**
     * Starts as an empty list and is replaced by the database result in llenarPantalla.
     */
    List lugares = new LinkedList();
    PlaceAutocompleteFragment fragment;
    TextView saludoName;
    ParseUser currentuser;
    LinearLayout noPlaces;
    Button addPlaceBtn;
    PlacesHandler placesHandler;
    ToastMessages message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_pick_up);
        message = new ToastMessages(this);
        // Records in the shared MapHandler which screen the trip flow is on.
        MapHandler.getInstance().setStep("SearchPickUpActivity");
        placesHandler = PlacesHandler.getInstance(getApplicationContext());
        //ListView
        listview = (ListView) findViewById(R.id.listaMisLugares);

        con = this;
        Items = new ArrayList<>();

        // Borderless progress dialog with a transparent background; touching outside does not
        // dismiss it, so only showPD and hidePD control it.
        pd = new Dialog(this);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.setContentView(R.layout.my_progress);
        pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pd.setCanceledOnTouchOutside(false);

        place = new Place();

        //textviews
        saludoName = (TextView) findViewById(R.id.saludoName);
        //buttons
        addPlaceBtn = (Button) findViewById(R.id.addPlaceBtn);
        //imageview
        imageViewAtras = (LinearLayout)findViewById(R.id.imageViewAtras);

        //añadimos un listener para detectar el click y realizar una acción
        imageViewAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchPickUpActivity.this.finish();
            }
        });

        // Runs before llenarPantalla reads the database, so it only sets an adapter if lugares
        // already holds items.
        try{
            //Si la lista recuperada contiene items
            if (!lugares.isEmpty()){
                MisLugaresAdapter adapter = new MisLugaresAdapter(this, R.layout.row_places, lugares);
                listview.setAdapter(adapter);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        currentuser = ParseUser.getCurrentUser();

        // Converts 50 dp to pixels, rounding to nearest: density 2.0 gives 100.5, cast to 100;
        // density 1.5 gives 75.5, cast to 75.
        int pixels = (int) (50 * con.getResources().getDisplayMetrics().density + 0.5f);

        fragment = (PlaceAutocompleteFragment)
                getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        noPlaces = (LinearLayout) findViewById(R.id.noPlaces);

        // The fragment's view is read here, so the fragment must already be attached through the
        // layout set above.
        View view = fragment.getView().findViewById(R.id.place_autocomplete_search_input);
        ((EditText)view).setTextSize(18);
        ((EditText)view).setHint("Buscar Dirección en Google");
        ((EditText)view).setAllCaps(true);
        ((EditText)view).setHintTextColor(getResources().getColor(R.color.blackText));

        fragment.getView().findViewById(R.id.place_autocomplete_search_input).setPadding(5,0,100,0);
        fragment.getView().findViewById(R.id.place_autocomplete_search_input).setBackgroundDrawable(getResources().getDrawable(R.drawable.bottomline));
        ViewGroup.LayoutParams layoutParams = fragment.getView().findViewById(R.id.place_autocomplete_search_button).getLayoutParams();
        layoutParams.width = pixels;
        layoutParams.height = pixels;

        fragment.getView().findViewById(R.id.place_autocomplete_search_button).setLayoutParams(layoutParams);

        ((ImageButton)fragment.getView().findViewById(R.id.place_autocomplete_search_button)).setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Needs the map in MapHandler to exist already, since its visible bounds are read when
        // this screen opens.
        fragment.setBoundsBias(MapHandler.getInstance().getmMap().getProjection().getVisibleRegion().latLngBounds);

        fragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(com.google.android.gms.location.places.Place place) {
                // The chosen Google place goes straight to MainActivity as the pickup and this
                // screen closes; fragment errors are ignored.
                MainActivity.getInstance().OnPickUpSelected(place);
                SearchPickUpActivity.this.finish();
            }

            @Override
            public void onError(Status status) {
            }

        });
        db = new DatabaseHandler(con);
        // Must run after db and currentuser are set, since it reads the places and, when there are
        // none, the user's name.
        llenarPantalla();
        // Boton para crear lugares
        addPlaceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchPickUpActivity.this, AddPlaceActivity.class);
                SearchPickUpActivity.this.startActivity(intent);
                // Finishing here means leaving the add-place screen does not return to this one.
                SearchPickUpActivity.this.finish();
            }
        });
    }
    public void showPD()
    {
        pd.show();
    }
    public void hidePD()
    {
        // Only dismisses when the dialog has been created.
        if(pd != null){
            pd.dismiss();
        }
    }
    public void backArrow(View v){
        finish();
    }

    public void llenarPantalla(){

        // One or more saved places shows the list; zero shows the greeting panel instead.
        lugares = db.getAllPlaces();
        //Si la lista recuperada contiene items
        if (lugares.size() >= 1){
            listview=(ListView) findViewById(R.id.listaMisLugares);

            MisLugaresAdapter adapter = new MisLugaresAdapter(this, R.layout.row_places, lugares);
            listview.setAdapter(adapter);

            listview.setFastScrollEnabled(true);

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int posicion, long arg3) {
                    // Coordinates, name and address come from the PlacesHandler list at the tapped
                    // position, so that list must follow the same order as the rows the adapter
                    // shows.
                    placesHandler.setPosicionLista(posicion);
                    LatLng latLng = new LatLng(((Place) placesHandler.getObjMisLugares().get(posicion)).getLatitud(),((Place) placesHandler.getObjMisLugares().get(posicion)).getLongitud());
                    // MainActivity moves its pin to the saved coordinates and also receives the
                    // saved name and address for the trip flow.
                    MainActivity.getInstance().setFetchingAddress(true);
                    MainActivity.getInstance().setPinPosition(latLng);

                    String name = ((Place) placesHandler.getObjMisLugares().get(posicion)).getNombre();
                    String address = ((Place) placesHandler.getObjMisLugares().get(posicion)).getDireccion();

                    MainActivity.getInstance().setTripFlowAddress(name, address);

                    SearchPickUpActivity.this.finish();
                }
            });

        }else{
            String fullName = currentuser.getString("name");
            String delims = "\\s+";
            // Splits on runs of whitespace and keeps the first token: "ana LUZ" greets "Hey,
            // Ana!". A name starting with whitespace gives an empty first token and "Hey, !".
            String[] tokens = fullName.split(delims);
            String name = Capitalizar(tokens[0]);
            saludoName.setText("Hey, "+ name +"!");
            listview.setVisibility(View.GONE);
            noPlaces.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Lowercases every character, then uppercases only the first: "pEDRO" becomes "Pedro". An
     * empty string returns before charAt(0), which would throw on it.
     */
    public  String Capitalizar(String str) {
        int length = str.length();
        String lower = "";
        for (int i = 0; i < length; i++) {
            lower = lower + Character.toLowerCase(str.charAt(i));
        }

        if (lower.isEmpty()) {
            return lower;
        }

        //Capitalizo la primera letra del string
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
