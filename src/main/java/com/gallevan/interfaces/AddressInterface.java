/*
 * Callbacks a view implements to receive an address picked for a place or a trip.
 */
package com.gallevan.interfaces;

public interface AddressInterface {

    interface View {

        public void setPlaceAddress(String address, int category);

        public void setTripFlowAddress(String address, String source);
    }
}
