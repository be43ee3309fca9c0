/*
 * Talks to the Parse server at SERVER over plain HttpURLConnection with the master key, outside
 * the app's Parse SDK, so tests can seed and inspect the rows the app reads. Every helper goes
 * through request, which sends JSON, reads the body of any status and throws IllegalStateException
 * on 400 or above; find, call and driver build on it. newUser also signs the app's Parse in
 * through ParseUser.become, so Parse must already be initialized. published reads a second local
 * service and uses a read timeout to recognise a channel with no message.
 */
package com.gallevan.testutil;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.Scanner;

/**
 * The tests' own access to the backend stand-in, with the master key: users to start from, the
 * driver's control and the stored rows to check.
 */
public final class Backend {

    private static final String SERVER = "http://127.0.0.1:1337/parse";
    private static final Random RANDOM = new Random();
    /** The password of the users made with another type than "Persona". */
    public static final String PASSWORD = "secreta1";

    private Backend() {
    }

    /** A new user signed up through the cloud, signed in on the app's Parse; its type "Persona" or "Empresa". */
    public static ParseUser newUser(String type) throws Exception {
        // nextInt(89999999) gives 0 to 89999998, so the phone is "55" followed by an eight-digit
        // number from 10000000 to 99999998. This phone also serves as the username.
        String phone = "55" + (10000000 + RANDOM.nextInt(89999999));
        JSONObject userData = new JSONObject()
                .put("username", phone).put("phoneNumber", phone).put("platform", "android")
                .put("name", "PRUEBA").put("lastName", "USUARIO").put("email", "u" + phone + "@example.com");
        // The signUp cloud function answers a session token, and for type "Persona" that token is
        // used as it is.
        String token = call("signUp", new JSONObject().put("provider", "accountKit").put("userData", userData))
                .getString("sessionToken");
        // For any other type, the row is found by username, and type and PASSWORD are written with
        // the master key. A fresh token is then obtained by logging in with PASSWORD.
        if (!"Persona".equals(type)) {
            String id = find("_User", new JSONObject().put("username", phone)).getJSONObject(0).getString("objectId");
            request("PUT", "/users/" + id, new JSONObject().put("type", type).put("password", PASSWORD));
            token = request("POST", "/login", new JSONObject().put("username", phone).put("password", PASSWORD))
                    .getString("sessionToken");
        }
        // become checks the token with the server, blocking on the network, and makes this user
        // the app's current user.
        ParseUser user = ParseUser.become(token);
        return user;
    }

    /**
     * A finished "car" trip of the user, paid in cash, as the driver's app leaves it: precio 120, credit 20 and
     * promo 10 (total 110), driver Marta Ruiz, started 2024-03-05 18:30 UTC. Answers its objectId.
     */
    public static String pastTrip(ParseUser user) throws Exception {
        // startTime and startLocation use Parse's typed Date and GeoPoint encodings, while
        // endLocationObj is a plain latitude/longitude object.
        JSONObject trip = new JSONObject().put("tripStatus", "Terminado").put("tipo", "car").put("tipoPago", "efectivo")
                .put("usuario", pointer(user))
                .put("precio", 120).put("creditoRestado", 20).put("descuentoPromoTemporal", 10).put("chofer", "Marta Ruiz")
                .put("startTime", new JSONObject().put("__type", "Date").put("iso", "2024-03-05T18:30:00.000Z"))
                .put("startLocation", new JSONObject().put("__type", "GeoPoint").put("latitude", 19.4326).put("longitude", -99.1332))
                .put("endLocationObj", new JSONObject().put("latitude", 19.4426).put("longitude", -99.1432));
        // This row gets no ACL, unlike the rows that card and debt build through owned.
        return request("POST", "/classes/Viajes", trip).getString("objectId");
    }

    /** Ends the user's session on the backend, as an expired one: the app's next call fails. */
    public static void endSession(ParseUser user) throws Exception {
        // The _Session row is found by the user's current token. getJSONObject(0) throws
        // JSONException when no session matches.
        String id = find("_Session", new JSONObject().put("sessionToken", user.getSessionToken())).getJSONObject(0).getString("objectId");
        request("DELETE", "/classes/_Session/" + id, null);
    }

    /** The user as a pointer, for where clauses on the rows it owns. */
    public static JSONObject pointer(ParseUser user) throws Exception {
        return pointer("_User", user.getObjectId());
    }

    /** Calls a cloud function with the master key and answers its result. */
    public static JSONObject call(String function, JSONObject params) throws Exception {
        // Cloud function answers wrap their value in "result", which is unwrapped here.
        return request("POST", "/functions/" + function, params).getJSONObject("result");
    }

    /** Moves a trip on as the driver's app would (accept, location, startingTrip, finishingTrip...). */
    public static JSONObject driver(String tripId, String action) throws Exception {
        return call("driverControl", new JSONObject().put("tripId", tripId).put("action", action));
    }

    /** The stored rows of a class that match the given where clause. */
    public static JSONArray find(String className, JSONObject where) throws Exception {
        // The where clause travels as URL-encoded JSON in the query string, as the Parse REST API
        // takes it. An empty JSONObject matches every row.
        String path = "/classes/" + className + "?where=" + URLEncoder.encode(where.toString(), "UTF-8");
        return request("GET", path, null).getJSONArray("results");
    }

    /** A stored card of the user (PaymentDetails), written as the card functions write it; answers its objectId. */
    public static String card(ParseUser user, String brand, String last4) throws Exception {
        // owned supplies the user pointer and ACL. cardId is "card_" followed by last4, so last4
        // "4242" gives "card_4242".
        return request("POST", "/classes/PaymentDetails", owned(user).put("brand", brand).put("fourDigitCard", last4)
                .put("type", "tarjeta").put("cardId", "card_" + last4)).getString("objectId");
    }

    /** An unpaid card charge (CardTransactions), as a card trip whose charge failed leaves it; answers its objectId. */
    public static String debt(ParseUser user, String tripId, int charge, String cardId) throws Exception {
        // pagado false marks the row as unpaid. charge is stored exactly as given.
        JSONObject row = owned(user).put("tripId", tripId).put("charge", charge).put("pagado", false);
        // A null cardId leaves paymentDet unset, which gives a debt with no stored card.
        if (cardId != null) {
            row.put("paymentDet", pointer("PaymentDetails", cardId));
        }
        return request("POST", "/classes/CardTransactions", row).getString("objectId");
    }

    public static JSONObject pointer(String className, String id) throws Exception {
        // Parse's pointer encoding. The id is not checked to exist.
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    private static JSONObject owned(ParseUser user) throws Exception {
        // The ACL names only the user's objectId, with read and write and no public entry. Only
        // that signed-in user, or the master key, can see the row.
        return new JSONObject().put("user", pointer(user)).put("ACL",
                new JSONObject().put(user.getObjectId(), new JSONObject().put("read", true).put("write", true)));
    }

    /** The messages published on a PubNub channel through the relay stand-in (it keeps them 10 minutes). */
    public static JSONArray published(String channel) throws Exception {
        // A single subscribe call is made, and all kept messages come back in one answer under
        // "m", each with its payload in "d".
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1338/v2/subscribe/sub-gallevan/"
                + URLEncoder.encode(channel, "UTF-8") + "/0?tt=1").openConnection();
        // When the channel is empty, the read times out after 3 seconds and the empty array is
        // returned.
        c.setReadTimeout(3000);
        JSONArray found = new JSONArray();
        // The \A delimiter makes the whole stream one token.
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            JSONArray m = new JSONObject(s.next()).getJSONArray("m");
            for (int i = 0; i < m.length(); i++) {
                found.put(m.getJSONObject(i).get("d"));
            }
        } catch (java.net.SocketTimeoutException none) {
            // the relay holds the request while the channel has no message
        }
        // The array is empty when the channel had no message.
        return found;
    }

    public static JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "gallevan");
        c.setRequestProperty("X-Parse-Master-Key", "gallevan-master");
        c.setRequestProperty("Content-Type", "application/json");
        // Output is enabled only when there is a body; GET and DELETE callers pass null.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // For statuses of 400 or above, HttpURLConnection's getInputStream throws, so the error
        // stream is read instead to keep the server's message.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // An empty body becomes "{}", so a success with no body yields an empty JSONObject.
            String text = s.hasNext() ? s.next() : "{}";
            if (c.getResponseCode() >= 400) {
                // The thrown message names the method, the path and the server's body, so a failed
                // find shows its where clause.
                throw new IllegalStateException(method + " " + path + ": " + text);
            }
            return new JSONObject(text);
        }
    }
}
