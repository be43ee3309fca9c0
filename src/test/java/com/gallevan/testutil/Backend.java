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
        String phone = "55" + (10000000 + RANDOM.nextInt(89999999));
        JSONObject userData = new JSONObject()
                .put("username", phone).put("phoneNumber", phone).put("platform", "android")
                .put("name", "PRUEBA").put("lastName", "USUARIO").put("email", "u" + phone + "@example.com");
        String token = call("signUp", new JSONObject().put("provider", "accountKit").put("userData", userData))
                .getString("sessionToken");
        if (!"Persona".equals(type)) {
            String id = find("_User", new JSONObject().put("username", phone)).getJSONObject(0).getString("objectId");
            request("PUT", "/users/" + id, new JSONObject().put("type", type).put("password", PASSWORD));
            token = request("POST", "/login", new JSONObject().put("username", phone).put("password", PASSWORD))
                    .getString("sessionToken");
        }
        ParseUser user = ParseUser.become(token);
        return user;
    }

    /** Calls a cloud function with the master key and answers its result. */
    public static JSONObject call(String function, JSONObject params) throws Exception {
        return request("POST", "/functions/" + function, params).getJSONObject("result");
    }

    /** Moves a trip on as the driver's app would (accept, location, startingTrip, finishingTrip...). */
    public static JSONObject driver(String tripId, String action) throws Exception {
        return call("driverControl", new JSONObject().put("tripId", tripId).put("action", action));
    }

    /** The stored rows of a class that match the given where clause. */
    public static JSONArray find(String className, JSONObject where) throws Exception {
        String path = "/classes/" + className + "?where=" + URLEncoder.encode(where.toString(), "UTF-8");
        return request("GET", path, null).getJSONArray("results");
    }

    /** The messages published on a PubNub channel through the relay stand-in (it keeps them 10 minutes). */
    public static JSONArray published(String channel) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1338/v2/subscribe/sub-gallevan/"
                + URLEncoder.encode(channel, "UTF-8") + "/0?tt=1").openConnection();
        c.setReadTimeout(3000);
        JSONArray found = new JSONArray();
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            JSONArray m = new JSONObject(s.next()).getJSONArray("m");
            for (int i = 0; i < m.length(); i++) {
                found.put(m.getJSONObject(i).get("d"));
            }
        } catch (java.net.SocketTimeoutException none) {
            // the relay holds the request while the channel has no message
        }
        return found;
    }

    public static JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "gallevan");
        c.setRequestProperty("X-Parse-Master-Key", "gallevan-master");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            String text = s.hasNext() ? s.next() : "{}";
            if (c.getResponseCode() >= 400) {
                throw new IllegalStateException(method + " " + path + ": " + text);
            }
            return new JSONObject(text);
        }
    }
}
