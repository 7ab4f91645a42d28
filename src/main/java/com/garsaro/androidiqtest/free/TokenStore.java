/*
 * Saves and restores OAuth tokens for Sina Weibo and Twitter in the "accesstoken" shared
 * preferences, with each service under its own pair of keys. The save methods write both keys and
 * commit synchronously. The load methods return null unless both stored values are present, so a
 * missing or half-written entry reads as no token. The clear methods remove only one service's
 * pair.
 */
package com.garsaro.androidiqtest.free;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import twitter4j.auth.AccessToken;

public class TokenStore {
    public static void clearSinaToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences("accesstoken", Context.MODE_APPEND);
        SharedPreferences.Editor editor = settings.edit();

        editor.remove("sinaweibo_token");
        editor.remove("sinaweibo_expiresTime");

        // commit writes to disk synchronously; the boolean it returns is not checked here.
        editor.commit();
    }

    public static void clearTwitterToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences("accesstoken", Context.MODE_APPEND);
        SharedPreferences.Editor editor = settings.edit();

        editor.remove("twitter_token");
        editor.remove("twitter_tokenSecret");

        editor.commit();
    }

    public static void saveSinaToken(Context context, Oauth2AccessToken token) {
        SharedPreferences settings = context.getSharedPreferences("accesstoken", Context.MODE_APPEND);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("sinaweibo_token", token.getToken());
        editor.putLong("sinaweibo_expiresTime", token.getExpiresTime());

        editor.commit();
    }

    public static Oauth2AccessToken loadSinaToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences("accesstoken", Context.MODE_APPEND);

        // The defaults "" and 0 stand for a missing key.
        String tokenText = settings.getString("sinaweibo_token", "");
        long expiresTime = settings.getLong("sinaweibo_expiresTime", 0);

        Oauth2AccessToken token = null;
        // An empty token or an expiry of 0 yields null. The expiry is not compared with the
        // current time here.
        if (tokenText.length() != 0 && expiresTime != 0) {
            token = new Oauth2AccessToken();
            token.setToken(tokenText);
            token.setExpiresTime(expiresTime);
        }

        return token;
    }

    public static void saveTwitterToken(Context context, AccessToken token) {
        SharedPreferences settings = context.getSharedPreferences("accesstoken", Context.MODE_APPEND);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("twitter_token", token.getToken());
        // Twitter needs both the token and its secret to rebuild the AccessToken later.
        editor.putString("twitter_tokenSecret", token.getTokenSecret());

        editor.commit();
    }

    public static AccessToken loadTwitterToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences("accesstoken", Context.MODE_APPEND);

        String tokenText = settings.getString("twitter_token", "");
        String tokenSecret = settings.getString("twitter_tokenSecret", "");

        AccessToken token = null;
        // Both strings must be non-empty; otherwise null is returned and no AccessToken is built.
        if (tokenText.length() != 0 && tokenSecret.length() != 0) {
            token = new AccessToken(tokenText, tokenSecret);
        }

        return token;
    }
}
