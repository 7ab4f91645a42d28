package com.sina.weibo.sdk.auth;

/**
 * Stand-in for the Sina Weibo SDK's access token (the SDK cannot be had here): the token text and
 * its expiry time in milliseconds since the epoch.
 */
public class Oauth2AccessToken {
    private String token = "";
    private long expiresTime = 0;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }

    /** True for a non-empty token that has not expired. */
    public boolean isSessionValid() {
        return token != null && token.length() > 0 && System.currentTimeMillis() < expiresTime;
    }
}
