// Stand-in for Play services Status: the message of a failed call.
package com.google.android.gms.common.api;

public class Status {
    private final String message;

    public Status(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "Status{statusMessage=" + message + "}";
    }
}
