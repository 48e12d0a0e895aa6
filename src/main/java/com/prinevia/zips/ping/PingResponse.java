package com.prinevia.zips.ping;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the HTTP status and, once readResponse has run, the raw body and its parsed JSON. Status
 * -1 means no response was received.
 */
class PingResponse
{
	private JSONObject json;
	private int statusCode = 0;
	private String body = "";
	private JSONException error;

	PingResponse(int statusCode)
	{
		this.statusCode = statusCode;
	}

	/**
	 * Returns "" when there is no JSON, the key is absent, or the value cannot be read. Android's
	 * JSONObject.getString turns numbers and booleans into their string form.
	 */
	String getJsonString(String key)
	{
		String strResult = "";
		try
		{
			if (json != null)
			{
				if (json.has(key))
				{
					strResult = json.getString(key);
				}
			}
		}
		catch (JSONException ex)
		{
			// Fall back to the empty result.
		}
		return strResult;
	}

    JSONObject getJson()
    {
        return json;
    }

	void readResponse(HttpsURLConnection urlConnection)
	{
		try
		{
			BufferedReader in;
			// A connection has an error stream only after an error status. In that case the error
			// body is read, because getInputStream would throw.
			if (urlConnection.getErrorStream() != null)
			{
				in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), StandardCharsets.UTF_8));
			}
			else
			{
				in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
			}

			String line;

			while ((line = in.readLine()) != null)
			{
				// Lines are joined with no separator, which does not change a JSON body.
				body = body + line;
			}

		}
		catch (Exception e)
		{
			// Keep whatever part of the body was read.
		}

		try
		{
			// An empty or non-JSON body sets error, so isSuccess is false even when the status is
			// 200.
			json = new JSONObject(body);
		}
		catch (JSONException e)
		{
			error = e;
		}
	}


	int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * The response is considered successful if the response code is 200, and there is valid response JSON with no exception,
	 * otherwise it is considered a failure.
	 * @return True or false depending on the success or failure of the response.
	 */
	boolean isSuccess()
	{
		return (statusCode == HttpURLConnection.HTTP_OK) && (error == null) && (json != null );

	}
}
