/*
 * A Robolectric shadow of Geocoder in which both lookups, by position or by name, answer from the
 * same static list whatever their arguments. Tests fill the list with answer, and the @Resetter
 * empties it so one test's address does not reach the next.
 */
package com.gallevan.testutil;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The device's geocoder in the tests: every Geocoder, also those the app makes, answers ADDRESSES. */
@Implements(Geocoder.class)
public class TestGeocoder {

    public static final List<Address> ADDRESSES = new ArrayList<>();

    /** From now on every lookup finds this one address. */
    public static void answer(String street, String number, double lat, double lon) {
        Address address = new Address(Locale.getDefault());
        address.setThoroughfare(street);
        address.setSubThoroughfare(number);
        address.setAddressLine(0, street + " " + number);
        address.setLatitude(lat);
        address.setLongitude(lon);
        // answer replaces the list rather than appending to it, so there is never more than one
        // address.
        ADDRESSES.clear();
        ADDRESSES.add(address);
    }

    @Implementation
    protected static boolean isPresent() {
        // Code that checks isPresent before looking up therefore always goes on to the lookup.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // The coordinates are ignored. The result is a copy of at most maxResults entries, so 0
        // gives an empty list and 5 gives the one stored address.
        return new ArrayList<>(ADDRESSES.subList(0, Math.min(maxResults, ADDRESSES.size())));
    }

    @Implementation
    protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
        // The listener is answered at once on the calling thread, and the name is ignored.
        listener.onGeocode(getFromLocation(0, 0, maxResults));
    }

    @Resetter
    public static void reset() {
        // Robolectric calls this between tests.
        ADDRESSES.clear();
    }
}
