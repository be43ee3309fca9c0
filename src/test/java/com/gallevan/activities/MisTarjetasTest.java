package com.gallevan.activities;

import android.widget.ListView;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.PaymentHandler;
import com.gallevan.models.UserData;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Wait;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MisTarjetasTest extends AppTestCase {

    @Test
    public void listsStoredCardsAndChoosesOne() throws Exception {
        ParseUser user = Backend.newUser("Persona");
        String card = Backend.card(user, "visa", "1111");
        UserData.getInstance().setCurrentUser(user);
        MisTarjetas screen = Robolectric.buildActivity(MisTarjetas.class).setup().get();
        ListView cards = screen.findViewById(R.id.listaMisTarjetas);
        Wait.until("the stored card", () -> cards.getAdapter() != null);
        assertEquals(1, cards.getAdapter().getCount());
        TextView row = cards.getAdapter().getView(0, null, cards).findViewById(R.id.textViewInfoTarjeta);
        assertTrue(row.getText().toString().endsWith("**** 1111"));

        shadowOf(cards).performItemClick(0);
        assertEquals(card, PaymentHandler.getPaymentDetails().getObjectId());
        assertTrue(screen.isFinishing());
    }
}
