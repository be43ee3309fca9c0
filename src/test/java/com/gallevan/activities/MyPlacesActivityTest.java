/*
 * Follows a saved place through its life: added in AddPlaceActivity, listed in MyPlacesActivity,
 * offered in the pickup search, shown in detail and deleted. The TestGeocoder shadow answers the
 * address lookup. The test runs FetchAddressIntentService by hand with the Intent that the add
 * screen started, then feeds each started Intent into the next screen. A second test ends the
 * user's session before loading to check the error toast and that the loading dialog is closed.
 */
package com.gallevan.activities;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.gallevan.intents.FetchAddressIntentService;
import com.gallevan.models.UserData;
import com.gallevan.storedata.Place;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Dialogs;
import com.gallevan.testutil.TestGeocoder;
import com.gallevan.testutil.Wait;
import com.google.android.gms.maps.SupportMapFragment;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A place added (AddPlaceActivity), listed, offered in the pickup search, opened and deleted. */
@Config(shadows = TestGeocoder.class)
public class MyPlacesActivityTest extends AppTestCase {

    @Test
    public void anAddedPlaceIsListedOfferedForPickupAndDeleted() throws Exception {
        // The geocoder's street and number come back joined with a space as the detail screen's
        // drop-off address.
        TestGeocoder.answer("Plaza de la Constitución", "1", 19.4326, -99.1332);
        ParseUser user = Backend.newUser("Persona");
        UserData.getInstance().setCurrentUser(user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPlacesActivity.class).putExtra("userId", user.getObjectId());
        // With no place stored yet, the list shows the no-places dialog.
        MyPlacesActivity empty = Robolectric.buildActivity(MyPlacesActivity.class, intent).setup().get();
        Wait.until("the no-places callout", () -> Dialogs.text(R.id.texto).equals(empty.getString(R.string.lugarNoHayLugares)));
        empty.findViewById(R.id.addPlaceButton).performClick();
        AddPlaceActivity add = Robolectric.buildActivity(AddPlaceActivity.class, shadowOf(empty).getNextStartedActivity()).setup().get();

        // The name is required; then the type and the address found by the autocomplete.
        EditText name = (EditText) add.findViewById(R.id.placeNameEditText);
        // Pressing next with an empty name must set the required error and not move on.
        add.findViewById(R.id.nextStepButton).performClick();
        assertEquals(add.getString(R.string.required_input), name.getError().toString());
        name.setText("Casa");
        add.findViewById(R.id.placeTypeHogar).performClick();
        add.findViewById(R.id.nextStepButton).performClick();
        ((EditText) add.findViewById(R.id.place_autocomplete_search_input)).setText("zocalo");
        add.findViewById(R.id.place_autocomplete_search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not run started services by itself, so the lookup service is built from
        // the started Intent and handleIntent is called directly; the add screen finishes once the
        // place is saved.
        Robolectric.buildIntentService(FetchAddressIntentService.class, shadowOf(add).getNextStartedService()).handleIntent();
        Wait.until("the place saved", add::isFinishing);

        // The controller is kept so the list can be paused and resumed later to reload.
        ActivityController<MyPlacesActivity> listController =
                Robolectric.buildActivity(MyPlacesActivity.class, shadowOf(add).getNextStartedActivity()).setup();
        ListView rows = (ListView) listController.get().findViewById(R.id.placesListView);
        assertEquals(1, rows.getAdapter().getCount());
        Place place = (Place) rows.getAdapter().getItem(0);
        assertEquals("Casa", place.getNombre());
        assertEquals("Hogar", place.getTipo());

        // The pickup search, opened over the main map, offers it.
        SupportMapFragment mapFragment = new SupportMapFragment();
        // The pickup search is built only after a GoogleMap sits on the MapHandler singleton; a
        // map fragment added without a view to the list screen supplies one.
        listController.get().getSupportFragmentManager().beginTransaction().add(mapFragment, "map").commitNow();
        mapFragment.getMapAsync(map -> MapHandler.getInstance().setmMap(map));
        Wait.until("the map", () -> MapHandler.getInstance().getmMap() != null);
        SearchPickUpActivity pickup = Robolectric.buildActivity(SearchPickUpActivity.class).setup().get();
        ListView offered = (ListView) pickup.findViewById(R.id.listaMisLugares);
        assertEquals("Casa", ((Place) offered.getAdapter().getItem(0)).getNombre());

        // Opened and deleted, it leaves the list.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent detailIntent = shadowOf(listController.get()).getNextStartedActivity();
        MyPlaceDetailActivity detail = Robolectric.buildActivity(MyPlaceDetailActivity.class, detailIntent).setup().get();
        Wait.until("the place", () -> ((TextView) detail.findViewById(R.id.placeAddress)).getText().toString().equals("Casa"));
        assertEquals("Plaza de la Constitución 1", ((TextView) detail.findViewById(R.id.placeDropOffAddress)).getText().toString());
        // Opened again, it is deleted before its map has loaded.
        MyPlaceDetailActivity early = Robolectric.buildActivity(MyPlaceDetailActivity.class, detailIntent).create().get();
        early.findViewById(R.id.cancelButton).performClick();
        Dialogs.click(R.id.botonPositive);
        assertTrue(early.isFinishing());
        // Pausing and resuming makes the list reload, and with the place gone it shows the
        // no-places dialog again.
        listController.pause().resume();
        Wait.until("the no-places callout", () -> Dialogs.text(R.id.texto).equals(detail.getString(R.string.lugarNoHayLugares)));
    }

    @Test
    public void aFailedLookupSaysSoAndTakesTheSpinnerDown() throws Exception {
        ParseUser user = Backend.newUser("Persona");
        UserData.getInstance().setCurrentUser(user);
        // With the session ended the places query fails, which must show the toast and close the
        // progress dialog.
        Backend.endSession(user);
        Robolectric.buildActivity(MyPlacesActivity.class).setup();
        Wait.until("the message", () -> "No pudimos cargar tus lugares, intenta más tarde.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
