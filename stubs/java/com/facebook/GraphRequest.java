// Stand-in for the Facebook SDK's GraphRequest (not served): a "me" request answers the token's account, on the main looper.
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

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers the id and the asked "fields" (name, email) that the account has. */
    public void executeAsync() {
        // The answer is built locally, with no network call; the Graph API's request happens in
        // the background.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                try {
                    object.put("id", accessToken.getUserId());
                    // Only name and email are answered. Any other asked field is left out, where
                    // the Graph API would return it.
                    for (String field : parameters.getString("fields", "").split(",")) {
                        if (field.equals("name")) {
                            object.put("name", accessToken.name);
                        } else if (field.equals("email") && accessToken.email != null) {
                            object.put("email", accessToken.email);
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                callback.onCompleted(object, new GraphResponse(object));
            }
        });
    }
}
