/*
 * Tests the rating screen shown when a trip ends. A trip is brought on board through TripTestCase,
 * and the driver is then made to finish it. finishTrip brings up FinishTripFragment, and
 * backAtPickup waits for the pickup panel and asks getUserStatus whether the user is libre again.
 * The tests cover the total and pay method shown, a five-star rating stored as calificado, and a
 * refused send that leaves the screen and the stored flag unchanged. They also cover a low rating
 * that needs a reason before it can be sent, and the screen restored after recreation with no trip
 * loaded.
 */
package com.gallevan.fragments;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.gallevan.R;
import com.gallevan.control.TripHandler;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.TripTestCase;
import com.gallevan.testutil.Wait;
import com.parse.ParseCloud;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FinishTripFragmentTest extends TripTestCase {

    private void finishTrip() throws Exception {
        onBoard();
        Backend.driver(tripId, "finishingTrip");
        // The wait also requires textViewTripTotal to exist, so callers can read it at once.
        Wait.until("the rating screen", () -> panel() instanceof FinishTripFragment && view(R.id.textViewTripTotal) != null);
    }

    private void backAtPickup() throws Exception {
        Wait.until("the pickup screen", () -> panel() instanceof SelectPickUpLocationFragment);
        HashMap<String, Object> status = ParseCloud.callFunction("getUserStatus", new HashMap<String, Object>());
        // The user must be libre on the backend, not merely shown the pickup panel.
        assertEquals("libre", status.get("status"));
    }

    @Test
    public void showsTheTotalRatesTheDriverAndIsBackAtPickup() throws Exception {
        finishTrip();
        // The total is the stored precio as an integer after a dollar sign; for example, precio 85
        // shows as $85.
        assertEquals("$" + storedTrip().getInt("precio"), text(R.id.textViewTripTotal));
        assertEquals("EFECTIVO", text(R.id.textViewLastFourDigits));
        view(R.id.st5).performClick();
        view(R.id.btnFinalizarViaje).performClick();

        backAtPickup();
        JSONObject trip = storedTrip();
        assertTrue(trip.getBoolean("calificado"));
        assertEquals(5, trip.getInt("rating"));
    }

    @Test
    public void aRatingTheBackendDoesNotTakeSaysSoAndHidesTheSpinner() throws Exception {
        finishTrip();
        view(R.id.st5).performClick();
        // The session ends after the star is chosen, so only the send fails, not the loading of
        // the screen.
        Backend.endSession(ParseUser.getCurrentUser());
        view(R.id.btnFinalizarViaje).performClick();
        // The latest dialog is taken right after the click, while the request is still out, to
        // check the spinner is up.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        Wait.until("the error told", () -> !spinner.isShowing() && "Error, vuelva a intentar".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(panel() instanceof FinishTripFragment);
        // optBoolean gives false when calificado is absent, so this holds whether the field was
        // never written or written false.
        assertFalse(storedTrip().optBoolean("calificado"));
    }

    @Test
    public void aLowRatingWaitsForAReasonAndSendsTheSurveyWithTheComment() throws Exception {
        finishTrip();
        view(R.id.s2).performClick();
        // A rating of two leaves the finish button unclickable until a reason such as motivChofer
        // is chosen.
        assertFalse(view(R.id.btnFinalizarViaje).isClickable());
        view(R.id.motivChofer).performClick();
        assertTrue(view(R.id.btnFinalizarViaje).isClickable());
        view(R.id.leaveComment).performClick();
        EditText comment = (EditText) view(R.id.editTextComment);
        comment.setText("llego tarde");
        // The keyboard's send action submits the rating here, with no click on btnFinalizarViaje.
        comment.onEditorAction(EditorInfo.IME_ACTION_SEND);

        backAtPickup();
        JSONObject trip = storedTrip();
        assertEquals(2, trip.getInt("rating"));
        // The comment is stored upper-cased, so llego tarde is saved as LLEGO TARDE.
        assertEquals("LLEGO TARDE", trip.getString("comentario"));
        JSONObject survey = Backend.find("TripSurvey", new JSONObject().put("tripId", tripId)).getJSONObject(0);
        assertEquals("rating", survey.getString("category"));
        // A low rating also writes a TripSurvey record for the trip, carrying the chosen reason.
        assertEquals("chofer", survey.getString("reason"));
    }

    @Test
    public void theRatingScreenIsRestoredBeforeItsTripIsLoadedAgain() throws Exception {
        finishTrip();
        // A new process restores the screen while the trip handler holds no trip yet.
        TripHandler.getInstance().setTrip(null);
        // recreate builds a new activity instance, so main must be read again from the controller.
        mainController.recreate();
        main = mainController.get();
        Wait.until("the restored rating screen", () -> panel() instanceof FinishTripFragment && view(R.id.textViewTripTotal) != null);
    }
}
