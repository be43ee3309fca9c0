/*
 * Lists the user's saved places from the local database. When none are stored locally, it pulls
 * the user's placemarks from the Parse "Placemarks" class and copies them into that database.
 * onResume calls fillPlacesList each time the screen becomes visible. On the remote path,
 * fillAddressList starts one address lookup per placemark and passes along the placemark's index.
 * setPlaceAddress, the AddressInterface.View callback handed to the receiver, forwards each
 * address and index to saveNewPlace, which stores the place and refills the list once the last
 * index is saved.
 */
package com.gallevan.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.gallevan.control.PlacesHandler;
import com.gallevan.fragments.CustomDialog;
import com.gallevan.intents.FetchAddressIntentService;
import com.gallevan.interfaces.AddressInterface;
import com.gallevan.models.MisLugaresAdapter;
import com.gallevan.models.UserData;
import com.gallevan.receivers.AddressResultReceiver;
import com.gallevan.storedata.DatabaseHandler;
import com.gallevan.storedata.Place;
import com.gallevan.utils.Constants;
import com.google.android.gms.maps.model.LatLng;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class MyPlacesActivity extends FragmentActivity implements View.OnClickListener, AddressInterface.View {

    private LinearLayout backArrowButton;
    private LinearLayout addPlaceButton;
    /**
     * Placemarks returned by the Parse query; the index carried through each address lookup points
     * into this list, so saveNewPlace reads the matching name and coordinates by that index.
     */
    List<ParseObject> parsePlaces;
    ListView placesListView;
    Context context;
    private DatabaseHandler databaseHandler;
    /**
     * Raw list of locally stored places, replaced on every fillPlacesList call.
     */
    List places = new LinkedList();
    Stack addressList;
    /**
     * Replaced by each getAddress call; the intent started right after carries the receiver
     * created for it.
     */
    private AddressResultReceiver mResultReceiver;
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Prepare the progress dialog
        setUpProgressDialog();

        setContentView(R.layout.activity_my_places);
        MapHandler.getInstance().setStatusMain(false);
        addressList = new Stack();

        context=this;
        addPlaceButton = (LinearLayout) findViewById(R.id.addPlaceButton);
        backArrowButton = (LinearLayout) findViewById(R.id.backArrowButton);
        placesListView = (ListView) findViewById(R.id.placesListView);
        // Used by fillPlacesList to read places; saveNewPlace opens its own handler for writes.
        databaseHandler = new DatabaseHandler(this);
        addPlaceButton.setOnClickListener(this);
        backArrowButton.setOnClickListener(this);
    }

    /**
     * Builds one reusable title-less dialog with a transparent background and the my_progress
     * layout; touching outside it does not dismiss it.
     */
    private void setUpProgressDialog() {
        progressDialog = new Dialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.my_progress);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Builds a Place from the placemark at index place, using its "nombre" field and
     * "placeLocation" geopoint, the looked-up address and the type "Otro", then stores it locally.
     */
    public void saveNewPlace(String address, int place){
        // save new Place
        DatabaseHandler myDatabase = new DatabaseHandler(this);
        Place myPlace = new Place();
        myPlace.setName(parsePlaces.get(place).getString("nombre"));
        myPlace.setLatitude(parsePlaces.get(place).getParseGeoPoint("placeLocation").getLatitude());
        myPlace.setLongitude(parsePlaces.get(place).getParseGeoPoint("placeLocation").getLongitude());
        myPlace.setAddress(address);
        myPlace.setPlaceType("Otro");
        myDatabase.addPlace(myPlace);

        // Example: with three placemarks, only the result for index 2 satisfies 3 == 2 + 1, and it
        // rereads the list from the database.
        if(parsePlaces.size() == place+1)
            fillPlacesList();

    }

    public void fillPlacesList(){
        // The dialog is hidden when local places are shown, when Parse returns no placemark or
        // when the query fails.
        showProgressDialog();
        places = databaseHandler.getAllPlaces();
        // At least one local place: show them and skip the server entirely.
        if(places.size() >= 1){
            MisLugaresAdapter myAdapter;
            myAdapter = new MisLugaresAdapter(this,R.layout.row_places,places);
            placesListView.setAdapter(myAdapter);
            placesListView.setFastScrollEnabled(true);
            hideProgressDialog();
            // Stores the tapped row index in the PlacesHandler singleton before opening the detail
            // screen.
            placesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    PlacesHandler.getInstance(getApplicationContext()).setPosicionLista(position);
                    irPantallaLugares();
                }
            });
        }else{
            // No local places: ask Parse for Placemarks rows whose "usuario" equals the current
            // user; the callback runs later, after fillPlacesList has returned.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Placemarks");
            query.whereEqualTo("usuario", UserData.getInstance().getCurrentUser());
            query.findInBackground(new FindCallback<ParseObject>()
            {
                @Override
                public void done(List<ParseObject> placemark, ParseException error)
                {
                    if (error != null)
                    {
                        //If there is an error
                        error.printStackTrace();
                        hideProgressDialog();
                        Toast.makeText(context, "No pudimos cargar tus lugares, intenta más tarde.", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!placemark.isEmpty())
                        {
                            // Kept in the field so the index-based address callbacks can find each
                            // placemark.
                            parsePlaces = placemark;
                            // The dialog stays shown here; the refill that follows the last saved
                            // address hides it once the database has rows.
                            fillAddressList();
                        }
                        else
                        {
                            hideProgressDialog();
                            showDialogForNoPlaces();
                        }
                    }
                }
            });
        }

    }

    /**
     * Starts one lookup per placemark in index order and passes each index so its result can be
     * matched back.
     */
    private void fillAddressList(){
        for(int i = 0; i < parsePlaces.size(); i++ ){
            getAddress(new LatLng(parsePlaces.get(i).getParseGeoPoint("placeLocation").getLatitude(), parsePlaces.get(i).getParseGeoPoint("placeLocation").getLongitude()), i);
        }
    }

    public void getAddress(LatLng latLong, int place){
        //Creo instancia del AddressResultReceiver
        mResultReceiver = new AddressResultReceiver(new Handler(), Constants.MY_PLACES_ACTIVITY, this);
        // Inicio el servicio de intent
        startIntentService(latLong, place);
    }

    /**
     * Packs the receiver, a Location holding the coordinates and the index under "place" into an
     * intent for FetchAddressIntentService; any exception while starting it is printed, and that
     * lookup is dropped.
     */
    protected void startIntentService(LatLng latLong, int place) {
        try{
            //Creo un intent
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            //Seteo el receptor y la posicion en extras
            intent.putExtra(Constants.RECEIVER, mResultReceiver);
            Location location = new Location("");
            location.setLatitude(latLong.latitude);
            location.setLongitude(latLong.longitude);
            intent.putExtra(Constants.LOCATION_DATA_EXTRA, location);
            intent.putExtra("place", place);
            //Inicio el servicio
            startService(intent);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on every return to this screen, so the list is reread after
        // coming back from the detail screen.
        fillPlacesList();
    }

    public void irPantallaLugares(){
        Intent intent = new Intent(this, MyPlaceDetailActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {

        if(v == backArrowButton ){
            finish();
        }
        // Opens the add screen and finishes this one rather than keeping it on the back stack.
        if(v == addPlaceButton ){
            startActivity(new Intent(this, AddPlaceActivity.class));
            finish();
        }

    }

    public void showProgressDialog(){
        progressDialog.show();
    }

    /**
     * The null check covers calls made before setUpProgressDialog has run.
     */
    public void hideProgressDialog(){
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    public void setTripFlowAddress(String lat, String lng){
    }

    /**
     * Address callback: passes the address and its placemark index on to saveNewPlace.
     */
    public void setPlaceAddress(String address, int place){
        saveNewPlace(address, place);
    }

    public void showDialogForNoPlaces(){
        // Shows a dialog telling the user there are no saved places
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText(getString(R.string.oops_callout_title));
        dialog.setMessageText(getString(R.string.lugarNoHayLugares));
        dialog.setPositiveButtonText(getString(R.string.my_places_callout_ok_button));
        dialog.createContent();
        // Only the positive button is shown, and it just closes the dialog.
        dialog.setNegativeButtonVisibility(View.GONE);
        dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
