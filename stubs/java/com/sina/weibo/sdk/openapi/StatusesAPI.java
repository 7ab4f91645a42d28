package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Stand-in for the Sina Weibo SDK's status upload (Weibo's servers cannot be reached here): it
 * answers the created post as JSON, or an error when the token is missing or expired or the
 * image file is missing.
 */
public class StatusesAPI {
    public interface RequestListener {
        void onComplete(String response);

        void onError(Exception e);
    }

    private static long lastId = 0;

    private final Oauth2AccessToken token;

    public StatusesAPI(Oauth2AccessToken token) {
        this.token = token;
    }

    public void upload(String status, String imagePath, RequestListener listener) {
        if (token == null || !token.isSessionValid()) {
            listener.onError(new IllegalStateException("the access token is missing or expired"));
        } else if (imagePath == null || !new File(imagePath).isFile()) {
            listener.onError(new IllegalArgumentException("no image file at " + imagePath));
        } else {
            try {
                listener.onComplete(new JSONObject().put("id", ++lastId).put("text", status).toString());
            } catch (JSONException e) {
                listener.onError(e);
            }
        }
    }
}
