package com.prinevia.zips.ui.activation;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.prinevia.zips.ui.util.ZipsLinkParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Turns a scanned QR value into an activation link. A web address that is not an activation link
 * itself is opened, and the address it redirects to is handed on. An IOException reaches the
 * callback as a connection error; any other value is handed on unchanged for the callback to
 * check.
 */
class QrCodeTask extends AsyncTask<Void, Void, String> {

    private final String qrValue;
    private final TokenCallback callback;
    private Exception exception;

    QrCodeTask(String qrValue, TokenCallback callback) {
        this.qrValue = qrValue;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        if (new ZipsLinkParser(qrValue).isActivationUri() || !URLUtil.isNetworkUrl(qrValue)) {
            return qrValue;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(qrValue).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            return (location != null) ? location : qrValue;
        } catch (IOException e) {
            exception = e;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String token) {
        if (exception != null) {
            callback.onTokenException(exception);
        } else {
            callback.onTokenSuccess(token);
        }
    }
}
