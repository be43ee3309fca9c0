/*
 * Reads and updates the profile of the session user and requests password resets through Parse.
 * Each operation is a cold Observable built with fromCallable: nothing runs until subscription,
 * and each subscription repeats the blocking call. checkIfUserHasSession is the only synchronous
 * check; getUserInfo and updateUserInfo dereference the current user without checking it for null,
 * so they need a session.
 */
package com.gallevan.controllers;

import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Profile data of the current ParseUser. The Observables run blocking Parse calls, so callers
 * subscribe on a background thread.
 */
public class ProfileController {

    public ProfileController() {
    }

    /**
     * Reads the user cached on the device; it does not contact the server.
     */
    public boolean checkIfUserHasSession() {
        return ParseUser.getCurrentUser() != null;
    }

    /**
     * Refetches the user and emits "name", "lastName", "email" and "phone", never null. The phone
     * is the username, which sign-up sets to the phone number.
     */
    public Observable<HashMap<String, Object>> getUserInfo() {
        return Observable.fromCallable(new Callable<HashMap<String, Object>>() {
            @Override
            public HashMap<String, Object> call() throws Exception {
                // fetch blocks and replaces the cached fields with the server's, so changes saved
                // elsewhere appear.
                ParseUser user = ParseUser.getCurrentUser().fetch();
                HashMap<String, Object> info = new HashMap<>();
                // valueOf turns missing fields into empty strings, so every value can be set as
                // text.
                info.put("name", valueOf(user.getString("name")));
                info.put("lastName", valueOf(user.getString("lastName")));
                info.put("email", valueOf(user.getEmail()));
                info.put("phone", valueOf(user.getUsername()));
                return info;
            }
        });
    }

    /**
     * Emits "ok" when the reset email was requested. A failure is emitted as its message, never
     * as an error, because the caller has no error action.
     */
    public Observable<String> resetPassword(final String email) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                try {
                    ParseUser.requestPasswordReset(email);
                    return "ok";
                } catch (ParseException e) {
                    e.printStackTrace();
                    // Example: a ParseException with a null message emits the fixed Spanish
                    // fallback text instead.
                    return (e.getMessage() != null) ? e.getMessage() : "No se pudo enviar el correo, intenta más tarde.";
                }
            }
        });
    }

    /**
     * Saves "name", "lastName" and "email" on the current user. Emits the success message; a
     * failed save is reverted and reaches onError with its ParseException.
     */
    public Observable<String> updateUserInfo(final HashMap<String, Object> userInfo) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                ParseUser user = ParseUser.getCurrentUser();
                // The map must contain "email"; otherwise toString below throws
                // NullPointerException before anything is saved.
                user.put("name", userInfo.get("name"));
                user.put("lastName", userInfo.get("lastName"));
                user.setEmail(userInfo.get("email").toString());
                try {
                    // Blocking save on the subscribing thread.
                    user.save();
                } catch (ParseException e) {
                    // Drops the rejected edits, so refetching shows the stored values again.
                    user.revert();
                    // Rethrown after the revert so onError receives the original ParseException.
                    throw e;
                }
                return "Tus datos se actualizaron correctamente.";
            }
        });
    }

    private String valueOf(String value) {
        return (value != null) ? value : "";
    }
}
