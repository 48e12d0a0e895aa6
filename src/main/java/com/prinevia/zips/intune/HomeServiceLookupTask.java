/*
 * Looks up the server environment for a signed-in device. doInBackground posts a JSON request,
 * built from the token manager's access token and device id, to a fixed endpoint over TLS with a
 * pinned-certificate socket factory. processResponse copies acceptor_url and tenant_id from the
 * reply's env object. AsyncTask then runs onPostExecute on the main thread, which hands both
 * values to the callback. Both fields start empty and stay empty on failure, on a non-200 status
 * or when the keys are missing, and the callback is still called in those cases.
 */
package com.prinevia.zips.intune;

import android.os.AsyncTask;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.ZTrustManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeServiceLookupTask extends AsyncTask<Void, Void, Void> {

    public interface LookupCallback {
        void onResult(String acceptorUrl, String tenantId);
    }

    private IntuneTokenManager tokenManager;
    private String acceptorUrl = "";
    private String tenantId = "";

    private LookupCallback callback;

    /**
     * The manager is read only when the body is built, so its token must already be applied before
     * execute is called.
     */
    HomeServiceLookupTask(IntuneTokenManager manager, LookupCallback callback) {
        this.tokenManager = manager;
        this.callback = callback;
    }

    /**
     * The body has the keys type, intune_auth_token and device_context, and device_context holds
     * device_id, bundle_id, os and version. A JSONException here is caught in doInBackground, so
     * no body is written.
     */
    private String createRequestObject() throws JSONException {
        JSONObject requestData = new JSONObject();
        requestData.put("type", "INTUNE");
        requestData.put("intune_auth_token", this.tokenManager.getAccessToken());

        JSONObject deviceObject = new JSONObject();
        deviceObject.put("device_id", this.tokenManager.getDeviceId());
        deviceObject.put("bundle_id", "com.example.agent");
        deviceObject.put("os", "android");
        deviceObject.put("version", "4.17.0");
        requestData.put("device_context", deviceObject);

        String object = "createRequestObject: " + requestData;
        return requestData.toString();
    }

    /**
     * Each field is overwritten only when its key is present, so {"env":{"tenant_id":"t1"}} sets
     * tenantId to t1 and leaves acceptorUrl empty. Malformed JSON, or an env that is not an
     * object, is caught and leaves both fields unchanged.
     */
    private void processResponse(String input) throws IOException {
        String s = " processResponse: " + input;
        try {
            JSONObject jsonObj = new JSONObject(input);
            if (jsonObj.has("env")) {
                JSONObject envObj = jsonObj.getJSONObject("env");
                if (envObj.has("acceptor_url")) {
                    acceptorUrl = envObj.getString("acceptor_url");
                    String log = "processResponse setting acceptor : " + acceptorUrl;
                }
                if (envObj.has("tenant_id")) {
                    tenantId = envObj.getString("tenant_id");
                    String log = "processResponse setting tanendId : " + tenantId;
                }
            }
        } catch (JSONException jsonException) {
            String log = "processResponse exception : " + jsonException;
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        HttpURLConnection urlConnection = null;
        DataOutputStream stream = null;
        try {
            URL lookupUrl = new URL("https://home.example/env_mapping/api/v1/find");
            urlConnection = (HttpURLConnection) lookupUrl.openConnection();
            // The cast relies on the https URL above. The pinned factory must be set before
            // connect so that the handshake uses it.
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;
            SSLSocketFactory factory = PinnedCertStore.getInstance().getContext(new ZTrustManager()).getSocketFactory();
            httpsURLConnection.setSSLSocketFactory(factory);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            urlConnection.connect();

            stream = new DataOutputStream(urlConnection.getOutputStream());
            stream.writeBytes(createRequestObject());
            stream.flush();
            stream.close();

            // Only 200 is parsed; any other status, such as 204, leaves both fields at their
            // initial empty values.
            int code = urlConnection.getResponseCode();
            if (code == 200) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                // readLine drops line breaks, so a multi-line reply is joined into one string. It
                // still parses, because newlines between JSON tokens are only whitespace.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();

                processResponse(sb.toString());
            } else {
                String message = "Request return status=" + code;
            }
            stream.close();
        } catch (Exception e) {
            String s = "\tException (" + "https://home.example/env_mapping/api/v1/find" + "): " + e;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread after doInBackground returns; a null callback is skipped.
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "HomeService lookup completed, acceptor: " + acceptorUrl + " tenantId: " + tenantId);

        if (callback != null) {
            callback.onResult(acceptorUrl, tenantId);
        }
    }
}
