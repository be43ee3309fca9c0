// Stand-in for the Facebook SDK GraphRequest: /me answers, on the main thread, the requested fields of the stand-in's account.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    /**
     * The access token is ignored here, unlike the Facebook SDK, which sends it with the /me
     * request.
     */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            JSONObject account = new JSONObject()
                    .put("first_name", FacebookActivity.setting("first_name", "Ana"))
                    .put("last_name", FacebookActivity.setting("last_name", "Prueba"));
            String email = FacebookActivity.setting("email", "ana.prueba@example.com");
            if (!email.isEmpty()) account.put("email", email);
            me.put("id", FacebookActivity.userId());
            for (String field : parameters.getString("fields", "").split(",")) {
                if (account.has(field.trim())) me.put(field.trim(), account.get(field.trim()));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
