/*
 * Builds OAuth 2.0 requests for the userinfo, introspection, token, refresh and revocation
 * endpoints, and the browser authorization URL, from values in the session given to the
 * constructor. Every request goes to the session's base URL plus a fixed path. GET and POST share
 * one pattern: open an HttpsURLConnection, install the socket factory from PinnedCertStore's
 * context, set headers, send, then wrap the status code and body in a PingResponse. A request that
 * fails before a status arrives yields a PingResponse with status -1 instead of throwing. Calls
 * block on the network, and PingManager runs them on its handler thread.
 */
package com.prinevia.zips.ping;

import android.text.TextUtils;

import com.prinevia.zdetection.apisecurity.PinnedCertStore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class builds and executes the Ping OAuth requests for a session.
 *
 * Each request method builds the url and parameters and executes the request.
 * The result is returned as a PingResponse object.
 */
class PingApiClient
{
	/**
	 * Read each time a request is built, so a request uses the session's values as they stand when
	 * the method runs; this class never writes to it.
	 */
	private PingSession session;

	PingApiClient(PingSession session)
	{
		this.session = session;
	}

	/**
	 * Execute an HTTP GET request.
	 * @param url The url of the service.
	 * @param authHeader The authorization header.
	 * @return The ping response. If no response was received, a PingResponse with status -1 is returned.
	 */
	private PingResponse executeGet(String url, String authHeader)
	{
		// Both stay null until assigned, so the finally block disconnects only a connection that
		// was opened, and the check after it can tell that no status arrived.
		HttpsURLConnection urlConnection = null;
		PingResponse pfResponse = null;

		try
		{
			PinnedCertStore ps = PinnedCertStore.getInstance();
			URL targetUrl = new URL(url);

			urlConnection = (HttpsURLConnection) targetUrl.openConnection();
			// Replacing the socket factory makes this connection's TLS handshake use the
			// SSLContext held by PinnedCertStore instead of the platform default.
			urlConnection.setSSLSocketFactory(ps.getContext().getSocketFactory());
			urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
			urlConnection.setUseCaches(false);
			// A null or empty header is left out; exchangeCode, refreshAccessToken and revokeToken
			// pass "" and so send no Authorization header.
			if (!TextUtils.isEmpty(authHeader))
			{
				urlConnection.setRequestProperty("Authorization", authHeader);
			}
            urlConnection.connect();

			// getResponseCode blocks until the status line arrives; the status is captured before
			// readResponse consumes the body.
			pfResponse = new PingResponse(urlConnection.getResponseCode());
			pfResponse.readResponse(urlConnection);

		}
		catch (Exception e)
		{
			// A malformed URL, a network error or a failed cast to HttpsURLConnection lands here
			// and leaves pfResponse null.
			e.printStackTrace();
		}
		finally
		{
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}

		// -1 never equals 200, so isSuccess on this fallback is always false and callers branch on
		// the response instead of handling exceptions.
		if (pfResponse == null)
		{
			pfResponse = new PingResponse(-1);
		}

		return pfResponse;
	}

	/**
	 * Execute an HTTP POST request.
	 * @param url The url of the service.
	 * @param postBody The HTTP POST body.
	 * @param authHeader The authorization header.
	 * @return The ping response. If no response was received, a PingResponse with status -1 is returned.
	 */
	private PingResponse executePost(String url, String postBody, String authHeader)
	{
		HttpsURLConnection urlConnection = null;
		PingResponse pfResponse = null;

		try
		{
			PinnedCertStore ps = PinnedCertStore.getInstance();
			URL targetUrl = new URL(url);

			urlConnection = (HttpsURLConnection) targetUrl.openConnection();
			urlConnection.setSSLSocketFactory(ps.getContext().getSocketFactory());
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            if (!TextUtils.isEmpty(authHeader))
            {
                urlConnection.setRequestProperty("Authorization", authHeader);
            }
			// The body is written as given, so every value in it must already be form-encoded by
			// the caller.
			urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            urlConnection.connect();
         

			// writeBytes writes one byte per char, the low byte, which matches ASCII text such as
			// percent-encoded values.
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			try
			{
				wr.writeBytes(postBody);
				wr.flush();
			}
			finally
			{
				// Closing in finally releases the stream even when the write throws; that
				// exception then reaches the catches below and produces the -1 response.
				wr.close();
			}


			pfResponse = new PingResponse(urlConnection.getResponseCode());
			pfResponse.readResponse(urlConnection);

		}
		catch (ProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}

		if (pfResponse == null)
		{
			pfResponse = new PingResponse(-1);
		}

		return pfResponse;
	}

    /**
     * Form-encodes a value as UTF-8, so "a b@c" becomes "a+b%40c"; if encoding throws, the empty
     * string is returned.
     */
    private String encode(String str)
    {
        String strResult = "";
        try
        {
            strResult = URLEncoder.encode(str, "UTF8");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return strResult;
    }

	PingResponse getUserInfo()
	{
		String endpoint = "/idp/userinfo.openid";
		String url = session.getBaseUrl() + endpoint;
		String authHeader = "Bearer " + session.getAccessToken();

		return executeGet(url, authHeader);
	}



	/**
	 * Only builds the browser URL and sends nothing. The endpoint ends with '?', so client_id
	 * becomes the first query parameter, and the redirect URI is encoded to "zips%3A%2F%2Fping".
	 * The state value must come back unchanged in the redirect for PingManager to accept it.
	 */
	String buildAuthorizationUrl( String email)
	{
		String endpoint = "/as/authorization.oauth2?";
		StringBuilder sb = new StringBuilder();
		sb.append(session.getBaseUrl());
		sb.append(endpoint);
		sb.append("client_id=").append(encode(session.getClientId()));
        sb.append("&response_type=").append("code");
		sb.append("&prompt=").append("login");
		sb.append("&client_secret=").append(session.getClientSecret());
		sb.append("&code_verifier_method=").append(session.getPkceMethod());
		sb.append("&code_challenge=").append(encode(session.getPkceChallenge()));
		sb.append("&redirect_uri=").append(encode("zips://ping"));
		// The scope is written already encoded, with %20 for spaces, so it bypasses encode.
		sb.append("&scope=openid%20profile%20email");
		sb.append("&state=").append(session.getState());
		sb.append("&acr_values=urn:acr:form");

		String url = sb.toString();
		return url;
	}

	/**
	 * Sends the current access token both as the token to inspect and as a Bearer header;
	 * PingManager reads the response's active, username and exp fields.
	 */
	PingResponse introspect()
	{
		String endpoint = "/as/introspect.oauth2";
		String url = session.getBaseUrl() + endpoint;
		String urlEncodedParms = "token=" + session.getAccessToken() +
                "&client_secret=" + session.getClientSecret() +
                "&token_type_hint=access_token" +
                "&client_id=" + encode(session.getClientId());
        String authHeader = "Bearer " + session.getAccessToken();

		return executePost(url, urlEncodedParms, authHeader);
	}

	/**
	 * Trades the authorization code from the redirect for tokens at the token endpoint; the form
	 * body carries the client credentials and PKCE fields.
	 */
	PingResponse exchangeCode(String code)
	{
		String endpoint = "/as/token.oauth2";
		String url = session.getBaseUrl() + endpoint;
		String authHeader = "";


		StringBuilder sb = new StringBuilder();
		sb.append("client_id=").append(session.getClientId());
		sb.append("&grant_type=").append("authorization_code");
		sb.append("&client_secret=").append(session.getClientSecret());
		sb.append("&scope=openid%20profile%20email");
		sb.append("&code_verifier_method=").append(session.getPkceMethod());
		sb.append("&code_verifier=").append(encode(session.getPkceChallenge()));

		sb.append("&code=").append(code);
		sb.append("&redirect_uri=").append("zips://ping");

		String urlEncodedParms = sb.toString();

		return executePost( url,  urlEncodedParms, authHeader);

	}

	/**
	 * Requests a new access token with grant_type refresh_token; the body carries only client_id
	 * and the stored refresh token.
	 */
	PingResponse refreshAccessToken()
	{
		String endpoint = "/as/token.oauth2";
		String url = session.getBaseUrl() + endpoint;
        String authHeader = "";
		StringBuilder sb = new StringBuilder();
		sb.append("client_id=").append(session.getClientId());
		sb.append("&grant_type=").append("refresh_token");
		sb.append("&refresh_token=").append(session.getRefreshToken());

		String urlEncodedParms = sb.toString();

		return executePost(url,urlEncodedParms, authHeader);
	}


    /**
     * Asks the server to revoke the current access token; PingManager.revokeTokens discards the
     * returned status.
     */
    public PingResponse revokeToken()
    {
        String endpoint = "/as/revoke_token.oauth2";
        String url = session.getBaseUrl() + endpoint;
        String authHeader = "";

        String urlEncodedParms =
                "client_id=" + session.getClientId() +
                "&token=" + session.getAccessToken() +
                "&client_secret=" + session.getClientSecret() +
                "&token_type_hint=access_token";

        return executePost(url, urlEncodedParms, authHeader);
    }
}
