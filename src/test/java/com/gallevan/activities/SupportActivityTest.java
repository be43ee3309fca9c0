/*
 * Walks the support flow across three activities. SupportActivity lists the options, and the trip
 * option opens SupportTripList, whose chosen trip id comes back as a result. Sending the report
 * opens SupportProblemDescription, whose result in turn lets SupportActivity submit and finish.
 * Robolectric never launches started activities, so each hop takes the Intent the previous screen
 * started, builds the next screen from it, and hands its result back through receiveResult.
 */
package com.gallevan.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Wait;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A support option, a trip picked, a description written, and the report sent to Zendesk. */
public class SupportActivityTest extends AppTestCase {

    @Test
    public void reportsAProblemWithATrip() throws Exception {
        ParseUser user = Backend.newUser("Persona");
        // A past trip is created so the picker has a row to choose.
        String tripId = Backend.pastTrip(user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SupportActivity.class).putExtra("userId", user.getObjectId());
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, intent).setup().get();
        ListView options = (ListView) support.findViewById(R.id.myListView);
        // Three options are expected. The trip option is then located by its label rather than its
        // position.
        Wait.until("the support options", () -> options.getAdapter() != null && options.getAdapter().getCount() == 3);
        int tripOption = 0;
        while (!options.getAdapter().getItem(tripOption).toString().contains("viaje o tarifa")) tripOption++;
        options.performItemClick(options.getAdapter().getView(tripOption, null, options), tripOption, 0);

        // The trip picker lists the user's trips; the first one is picked.
        Intent tripsIntent = shadowOf(support).getNextStartedActivity();
        SupportTripList trips = Robolectric.buildActivity(SupportTripList.class, tripsIntent).setup().get();
        ListView tripRows = (ListView) trips.findViewById(R.id.listaMisViajes);
        Wait.until("the trips", () -> tripRows.getAdapter() != null);
        tripRows.performItemClick(tripRows.getAdapter().getView(0, null, tripRows), 0, 0);
        // The picker must hand back, under tripId, the same trip created above.
        assertEquals(tripId, shadowOf(trips).getResultIntent().getStringExtra("tripId"));
        // The picker's result Intent is delivered by hand with RESULT_OK, standing in for the
        // system's return to SupportActivity.
        shadowOf(support).receiveResult(tripsIntent, Activity.RESULT_OK, shadowOf(trips).getResultIntent());
        assertEquals("Elige el viaje y cuéntanos qué pasó.", ((TextView) support.findViewById(R.id.lblShowResponse)).getText().toString());

        // An empty description is refused; a written one is sent.
        support.findViewById(R.id.btnSendReport).performClick();
        Intent describeIntent = shadowOf(support).getNextStartedActivity();
        SupportProblemDescription describe = Robolectric.buildActivity(SupportProblemDescription.class, describeIntent).setup().get();
        EditText description = (EditText) describe.findViewById(R.id.leaveCommentEditText);
        View done = describe.findViewById(R.id.doneImageView);
        done.performClick();
        // With the field empty, done sets the required_input error on the EditText and keeps the
        // screen open.
        assertEquals(describe.getString(R.string.required_input), description.getError().toString());
        assertFalse(describe.isFinishing());
        description.setText("El conductor tomó una ruta más larga");
        done.performClick();
        assertTrue(describe.isFinishing());
        // The description screen's own result code and Intent are passed on unchanged, so
        // SupportActivity sees exactly what that screen set.
        shadowOf(support).receiveResult(describeIntent, shadowOf(describe).getResultCode(), shadowOf(describe).getResultIntent());
        // Sending is asynchronous; the activity finishes once the report goes through, and a toast
        // then confirms it.
        Wait.until("the report sent", support::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tu reporte ha sido enviado"));
    }
}
