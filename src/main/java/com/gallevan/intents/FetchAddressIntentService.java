/*
 * Reverse-geocodes one location per intent on the IntentService worker thread and replies through
 * the caller's ResultReceiver. It keeps only the first match and prefers street plus house number,
 * falling back to the first address line; both pass through AddressUtils.addressConverter and are
 * trimmed. Every branch after the lookup ends in exactly one deliverResult call.
 */
package com.gallevan.intents;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.gallevan.utils.AddressUtils;
import com.gallevan.utils.Constants;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns the location it is sent into a short street address ("Av. Juarez 123") and answers
 * through the ResultReceiver: SUCCESS_RESULT with the address under RESULT_DATA_KEY, or
 * FAILURE_RESULT with an error text. The optional "place" index is sent back as it came.
 */
public class FetchAddressIntentService extends IntentService {

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(Constants.RECEIVER);
        Location location = intent.getParcelableExtra(Constants.LOCATION_DATA_EXTRA);
        // Defaults to 0 when the caller sent no index.
        int place = intent.getIntExtra("place", 0);

        List<Address> addresses = null;
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            // Blocking lookup asking for at most one result; onHandleIntent runs on a worker
            // thread.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (addresses == null || addresses.isEmpty()) {
            deliverResult(receiver, Constants.FAILURE_RESULT, "No se encontró la dirección", place);
            return;
        }

        Address address = addresses.get(0);
        // A missing street or number is concatenated as "null"; addressConverter removes that word.
        String text = AddressUtils.addressConverter(address.getThoroughfare() + " " + address.getSubThoroughfare()).trim();
        // getMaxAddressLineIndex is -1 when the address has no lines, so this check keeps
        // getAddressLine(0) in range.
        if (text.isEmpty() && address.getMaxAddressLineIndex() >= 0) {
            text = AddressUtils.addressConverter(address.getAddressLine(0)).trim();
        }

        if (text.isEmpty()) {
            deliverResult(receiver, Constants.FAILURE_RESULT, "No se encontró la dirección", place);
        } else {
            deliverResult(receiver, Constants.SUCCESS_RESULT, text, place);
        }
    }

    private void deliverResult(ResultReceiver receiver, int resultCode, String message, int place) {
        Bundle bundle = new Bundle();
        // The failure text travels under the same key as a success address; receivers tell them
        // apart by resultCode.
        bundle.putString(Constants.RESULT_DATA_KEY, message);
        bundle.putInt("place", place);
        receiver.send(resultCode, bundle);
    }
}
