package com.sina.weibo.sdk.auth;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the Sina Weibo SDK's sign-in (Weibo's servers cannot be reached here): it completes
 * at once with a new random token that expires in one day.
 */
public class WeiboAuth {
    public interface AuthListener {
        void onComplete(Oauth2AccessToken token);
    }

    private static final long EXPIRES_IN = 24 * 60 * 60 * 1000L;

    public WeiboAuth(Context context, String appKey) {
    }

    public void authorize(AuthListener listener) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setToken(UUID.randomUUID().toString());
        token.setExpiresTime(System.currentTimeMillis() + EXPIRES_IN);
        listener.onComplete(token);
    }
}
