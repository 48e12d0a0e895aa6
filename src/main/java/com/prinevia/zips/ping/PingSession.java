/*
 * Holds one login's client configuration, tokens, PKCE values and state, and persists part of it
 * to the private "ping_token" SharedPreferences file. save and load use the same keys.
 * pkceChallenge, pkceMethod and state live only in memory, so a newly loaded instance starts with
 * them empty. Every string defaults to "", and load uses "" as its default, so callers test values
 * with TextUtils.isEmpty. Both save and load do nothing when ActivityUtils.getAppContext() returns
 * null.
 */
package com.prinevia.zips.ping;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.zips.base.ActivityUtils;

public class PingSession
{
    private String accessToken = "";
    private String refreshToken = "";
    private String idToken = "";
    private String pkceChallenge = "";
    private String pkceMethod = "";
    private String state = "";
    private String baseUrl = "";
    private String userName = "";
    private String clientId = "";
    private String clientSecret = "";
    /**
     * Absolute time in epoch milliseconds; the default 0 makes a new session count as expired.
     */
    private long expiration = 0;

    PingSession()
    {
    }

    /**
     * Empties tokens, login state and client id, then saves; clientSecret, pkceMethod and
     * expiration keep their values.
     */
    void clear()
    {
        accessToken = "";
        refreshToken = "";
        idToken = "";
        pkceChallenge = "";
        state = "";
        baseUrl = "";
        userName = "";
        clientId = "";
        // Persist the clear state, too.
        save();
    }


    void setExpiration(long value)
    {
        expiration = value;
    }


    void setAccessToken(String value)
    {
        accessToken = value;
    }


    void setPkceChallenge(String value, String method)
    {
        pkceMethod = method;
        pkceChallenge = value;
    }


    public String getAccessToken()
    {
        return accessToken;
    }


    void setBaseUrl(String value)
    {
        if (value.endsWith("/"))
        {
            value = value.substring(0, value.length() - 1);
        }

        baseUrl = value;
    }


    public String getBaseUrl()
    {
        return baseUrl;
    }

    void setClientId(String value)
    {
        clientId = value;
    }


    String getPkceMethod()
    {
        return pkceMethod;
    }


    void setClientSecret(String value)
    {
        clientSecret = value;
    }


    String getClientId()
    {
        return clientId;
    }


    void setIdToken(String value)
    {
        idToken = value;
    }


    String getClientSecret()
    {
        return clientSecret;
    }


    void setRefreshToken(String value)
    {
        refreshToken = value;
    }


    public String getIdToken()
    {
        return idToken;
    }


    public void setState(String value)
    {
        state = value;
    }


    String getPkceChallenge()
    {
        return pkceChallenge;
    }


    void setUserName(String value)
    {
        userName = value;
    }


    public String getRefreshToken()
    {
        return refreshToken;
    }


    String getState()
    {
        return state;
    }


    public String getUserName()
    {
        return userName;
    }


    boolean hasRefreshToken()
    {
        return !TextUtils.isEmpty(refreshToken);
    }


    /**
     * True only with both an access token and an id token; the refresh token is not checked.
     */
    boolean hasTokens()
    {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(idToken);
    }


    boolean isExpired()
    {
        // The >= makes a session expire at the exact stored time, not one millisecond later.
        return System.currentTimeMillis() >= expiration;
    }


    boolean load()
    {
        Context ctx = ActivityUtils.getAppContext();
        if (ctx != null)
        {
            SharedPreferences sharedPrefs = ctx.getSharedPreferences("ping_token", Context.MODE_PRIVATE);
            accessToken = sharedPrefs.getString("accessToken", "");
            refreshToken = sharedPrefs.getString("refreshToken", "");
            idToken = sharedPrefs.getString("idToken", "");
            baseUrl = sharedPrefs.getString("baseUrl", "");
            userName = sharedPrefs.getString("userName", "");
            clientId = sharedPrefs.getString("clientId", "");
            clientSecret = sharedPrefs.getString("clientSecret", "");
            // A missing expiration defaults to the load time, which isExpired already treats as
            // expired.
            expiration = sharedPrefs.getLong("expiration", System.currentTimeMillis());
        }
        // True only when both access and refresh tokens are non-empty; with no context the fields
        // are unchanged and the result reflects their current values.
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken);
    }



    void save()
    {
        Context ctx = ActivityUtils.getAppContext();
        if (ctx != null)
        {
            SharedPreferences sharedPrefs = ctx.getSharedPreferences("ping_token", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("accessToken", accessToken);
            editor.putString("refreshToken", refreshToken);
            editor.putString("idToken", idToken);
            editor.putString("baseUrl", baseUrl);
            editor.putString("userName", userName);
            editor.putString("clientId", clientId);
            editor.putString("clientSecret", clientSecret);
            editor.putLong("expiration", expiration);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }

    @Override
    public String toString()
    {
        return "PingSession(" + hashCode() + "): userName= " + userName +
                " idToken=" + idToken +
                " accessToken=" + accessToken +
                " refreshToken=" + refreshToken +
                " baseUrl=" + baseUrl +
                " clientId=" + clientId;
    }

}
