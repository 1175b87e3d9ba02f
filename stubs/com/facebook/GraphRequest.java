// Stand-in for the Facebook SDK's GraphRequest: the "me" request answers with the signed-in
// user held by the access token (id, name, email, picture, link), limited to the requested "fields".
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

    /**
     * Answers locally from the given token's fields, where the real SDK sends the request to the
     * Graph API; the callback is still delivered later on the main looper.
     */
    public void executeAsync() {
        final JSONObject me = accessToken == null ? null : buildMe();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }

    private JSONObject buildMe() {
        String fields = parameters.getString("fields", "id,name,email");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                String value = null;
                switch (field.trim()) {
                    case "id":
                        value = accessToken.getUserId();
                        break;
                    case "name":
                        value = accessToken.getName();
                        break;
                    case "email":
                        value = accessToken.getEmail();
                        break;
                    case "picture":
                        me.put("picture", new JSONObject().put("data", new JSONObject()
                                .put("url", "https://graph.facebook.example/" + accessToken.getUserId() + "/picture")));
                        break;
                    case "link":
                        value = "https://www.facebook.com/" + accessToken.getUserId();
                        break;
                }
                if (value != null) {
                    me.put(field.trim(), value);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }
}
