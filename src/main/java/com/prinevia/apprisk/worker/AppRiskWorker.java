/*
 * Runs a risk lookup as a Callable. runQuery first asks the subclass for cached risks and returns
 * them if present. Otherwise it builds a query URL, fetches it over HTTPS with the pinned
 * certificate store and an authorization token header, parses the JSON and hands the result to
 * storeRisks. Subclasses in the same package supply the four abstract steps and may override
 * notifyException. call wraps runQuery so any exception is reported through notifyException before
 * it is rethrown to the caller's future.
 */
package com.prinevia.apprisk.worker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.DetectionManager;
import com.prinevia.zlog.ZLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

public abstract class AppRiskWorker implements Callable {

    private Context context;

    AppRiskWorker(Context context) {

        this.context = context;


    }

    Context getContext() {

        return this.context;


    }

    public List<AppRisk> runQuery() throws Exception {

        // 1. load cached if available
        final List<AppRisk> cachedEntries = loadCachedRisks();

        // A non-null cached list, even an empty one, skips the network entirely but is still
        // passed to storeRisks.
        if (cachedEntries != null) {

            log("call: Cached ");

            storeRisks(cachedEntries);

            return cachedEntries;


        } else {

            final List<AppRisk> entries = new ArrayList<>();

            // 2. build risk query
            final String query = buildQuery();

            // An empty query or no network leaves entries empty, so an empty list is stored and
            // returned rather than null.
            if (TextUtils.isEmpty(query)) {

                log("\tQuery String is empty. Nothing to do.");


            } else {

                log("call: " + query);

                final boolean isConnected = hasNetworkConnection2();

                if (!isConnected) {

                    log("\tNo network connection. Won't run query.");


                } else {

                    // 3. run query
                    final String fullQuery = doHttpRequest(query);

                    // 4. parse risks
                    final List<AppRisk> results = parseRisks(fullQuery);

                    // A null parse result is treated like no results.
                    if (results != null) {

                        if (results.size() > 0) {

                            entries.addAll(results);


                        }


                    }


                }


            }

            // 5. store entries
            storeRisks(entries);

            return entries;
        }
    }

    @Override
    public Object call() throws Exception {

        try {
            return runQuery();
        } catch (Exception e) {
            // a failed request reaches the worker's callbacks as well as the returned future
            notifyException(e);
            throw e;
        }
    }

    /**
     * Passes a failed request on to the worker's callbacks.
     */
    void notifyException(Exception e) {
    }

    abstract List<AppRisk> parseRisks(String json);

    abstract void storeRisks(List<AppRisk> risks);

    abstract List<AppRisk> loadCachedRisks();

    abstract String buildQuery();


    /**
     * Returns the response body for HTTP 200 and an empty string for any other status. Connection,
     * timeout and read errors propagate to call.
     */
    private String doHttpRequest(String query) throws Exception {

        log("\tdoHttpRequest()");

        HttpsURLConnection urlConnection = null;

        try {

            // Tags this thread's socket traffic so the system's network statistics attribute it to
            // the given tag.
            TrafficStats.setThreadStatsTag(10000);

            // setup the connection

            PinnedCertStore store = PinnedCertStore.getInstance();

            log("\turl:" + query);

            URL reputationURL = new URL(query);

            urlConnection = (HttpsURLConnection) reputationURL.openConnection();

            // Uses the socket factory of PinnedCertStore's SSL context instead of the platform
            // default.
            urlConnection.setSSLSocketFactory(store.getContext().getSocketFactory());

            // Connecting and reading may each wait up to 5000 ms before throwing.
            urlConnection.setConnectTimeout(5000);

            urlConnection.setReadTimeout(5000);

            urlConnection.setRequestMethod("GET");

            urlConnection.setRequestProperty("Content-Type", "application/json");

            urlConnection.setRequestProperty("Accept", "application/json");

            final String oauthToken = DetectionManager.getInstance().getAuthToken(this.context);

            urlConnection.setRequestProperty("authorization", "token " + oauthToken);

            // query

            urlConnection.connect();

            log("\tConnect code: " + urlConnection.getResponseCode());

            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                StringBuilder responseStrBuilder = new StringBuilder();

                String inputStr;

                // readLine drops line breaks, so a multi-line body is concatenated into one string
                // before parsing.
                while ((inputStr = streamReader.readLine()) != null) {

                    responseStrBuilder.append(inputStr);


                }

                streamReader.close();

                final String json = responseStrBuilder.toString();

                log("\tResponse : " + query);

                log("\tJSON: " + json);

                return json;


            }


        } finally {

            // disconnect runs on every path, including the non-200 fall-through and thrown
            // exceptions.
            if (urlConnection != null) {

                urlConnection.disconnect();


            }


        }

        return "";
    }

    private boolean hasNetworkConnection2() {

        log("hasNetworkConnection():");

        ConnectivityManager connectivityManager = (ConnectivityManager)
                this.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        log("\tinfo: " + info);

        boolean result = false;

        // True only when an active network exists and reports connected; a null active network
        // counts as offline.
        if (info != null) {

            if (info.isConnected()) {

                result = true;


            }


        }

        return result;
    }

    private static void log(String message) {

        ZLog.i("AppRiskWorker: " + message);


    }


}
