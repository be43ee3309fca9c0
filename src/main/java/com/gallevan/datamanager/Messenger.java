/*
 * Gives typed Observable wrappers around Parse cloud function calls, the Parse config fetch and an
 * object refetch. The four callFunction variants differ only in the result type they cast to,
 * which must match what the cloud function returns; a mismatch shows up as a ClassCastException
 * where the subscriber uses the value, not inside the call. Each Observable is cold: the blocking
 * call runs on subscription and again on every resubscription.
 */
package com.gallevan.datamanager;

import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Wraps the blocking Parse calls in Observables. Callers subscribe on a background thread. Each
 * Observable emits one result and completes; a ParseException reaches onError as it is, so its
 * message (the cloud code error JSON) can be read by the caller.
 */
public class Messenger {

    public Messenger() {
    }

    public Observable<HashMap<String, Object>> callFunction(String name, HashMap<String, Object> params) {
        return this.<HashMap<String, Object>>cloudFunction(name, params);
    }

    public Observable<ParseObject> callFunctionParseObject(String name, HashMap<String, Object> params) {
        return this.<ParseObject>cloudFunction(name, params);
    }

    public Observable<String> callFunctionString(String name, HashMap<String, Object> params) {
        return this.<String>cloudFunction(name, params);
    }

    public Observable<ArrayList> callFunctionArrayList(String name, HashMap<String, Object> params) {
        return this.<ArrayList>cloudFunction(name, params);
    }

    public Observable<ParseConfig> callParseConfig() {
        return Observable.fromCallable(new Callable<ParseConfig>() {
            @Override
            public ParseConfig call() throws Exception {
                // Blocks while it fetches the current config from the server.
                return ParseConfig.get();
            }
        });
    }

    /**
     * Refetches the given object itself, so the caller's instance is updated too.
     */
    public Observable<ParseObject> fetchInBackground(final ParseObject object) {
        return Observable.fromCallable(new Callable<ParseObject>() {
            @Override
            public ParseObject call() throws Exception {
                return object.fetch();
            }
        });
    }

    /**
     * T is erased at run time, so ParseCloud's result is not checked against the requested type
     * here.
     */
    private <T> Observable<T> cloudFunction(final String name, final HashMap<String, Object> params) {
        return Observable.fromCallable(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return ParseCloud.<T>callFunction(name, params);
            }
        });
    }
}
