/*
 * Fetches danger-zone Wi-Fi points from a server on a background thread and hands them to a
 * listener once the task finishes. The constructor looks up the base URL and marks the request
 * failed when none is available. doInBackground builds a URL for the REGION, CURRENT or NEAR type,
 * runs an authenticated HTTPS GET over the pinned certificate store's socket factory, and turns
 * the JSON array reply into points, keeping only those flagged dangerous. The failed flag and the
 * points list carry the outcome from doInBackground to onPostExecute, which reports either an
 * error or the list. For REGION requests, setCorners has to be called before execute.
 */
package com.prinevia.dangerzone;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.WifiSearcher;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zlog.ZLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DangerZoneRequest extends AsyncTask<Void,Void,Void> {
    private String baseUrl;
    private DangerZoneRequestListener listener;
    private DangerZoneFilterMode filterMode;
    private DangerZoneRequestListener.DZ_REQUEST_TYPE requestType;
    private DangerZoneLocation corner1, corner2;
    private double nearLatitude, nearLongitude;
    /**
     * Filled on the worker thread and read in deliverResult; AsyncTask runs onPostExecute only
     * after doInBackground has returned, so the list is complete by then.
     */
    private List<DangerZonePoint> points = new ArrayList<>();
    /**
     * Set by the constructor or by any exception in doInBackground, and decides which listener
     * callback deliverResult makes.
     */
    private boolean failed = false;
    private String bssid = "";

    public DangerZoneRequest(DangerZoneRequestListener.DZ_REQUEST_TYPE type,
                             DangerZoneFilterMode mode,
                             DangerZoneRequestListener l){
        listener = l;
        filterMode = mode;
        requestType = type;

        // An empty result means no URL has been configured yet.
        baseUrl = ZDetectionUrls.getUrl("STAT_DANGERZONE_URL");

        if(TextUtils.isEmpty(baseUrl)){
            logMessage("No url yet..");
            // Marking the request failed makes doInBackground return at once, and onPostExecute
            // then reports the error to the listener.
            failed = true;
        }

    }

    /**
     * Appends a path and query to baseUrl. For example, REGION with corners (1.0, 2.0) and (3.0,
     * 4.0) gives baseUrl + "grid/?lat1=1.0&lon1=2.0&lat2=3.0&lon2=4.0&mode=" plus the mode's
     * toString. Any other type returns baseUrl unchanged.
     */
    private String buildUrl(DangerZoneRequestListener.DZ_REQUEST_TYPE type){
        String url = baseUrl;

        // Corners must be set beforehand; with null corners this line throws, and the catch in
        // doInBackground turns that into a failed request.
        if(type == DangerZoneRequestListener.DZ_REQUEST_TYPE.REGION){
            url += "grid/?lat1=" + corner1.getLatitude() + "&lon1=" + corner1.getLongitude() + "&lat2=" +
                    corner2.getLatitude() + "&lon2=" + corner2.getLongitude() + "&mode=" + filterMode.toString();
        } else if(type == DangerZoneRequestListener.DZ_REQUEST_TYPE.CURRENT){
            url += "current/?bssid=" + bssid + "&mode=" + filterMode.toString();
        } else if (type == DangerZoneRequestListener.DZ_REQUEST_TYPE.NEAR){
            url += "near/?lat1=" + nearLatitude + "&lon1=" + nearLongitude + "&mode=" + filterMode.toString();
        }

        return url;
    }

    /**
     * Needed only for REGION requests, and must be called before the task is executed.
     */
    public void setCorners(DangerZoneLocation corner1, DangerZoneLocation corner2){
        this.corner1 = corner1;
        this.corner2 = corner2;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        logMessage("\tDangerZoneRequest:doInBackground()");
        if(isCancelled() || failed)
            return null;

        WifiSearcher searcher = new WifiSearcher(ZDetectionInternal.getAppContext());
        // These scanned BSSIDs are later used to mark each returned point as connected or not.
        List<String> scanned_networks = searcher.getBssids(true);

        SharedPreferences prefs = ZDetectionInternal.getAppContext().getSharedPreferences("zcloud", Context.MODE_PRIVATE);
        String auth_token = prefs.getString("AUTH_TOKEN", null);

        HttpsURLConnection httpsConn = null;
        try {
            PinnedCertStore certStore = PinnedCertStore.getInstance();
            int SOCKET_THREAD_ID = 10004;
            // Tags this thread's socket traffic so TrafficStats attributes it to this request.
            TrafficStats.setThreadStatsTag(SOCKET_THREAD_ID);
            String urlStr = buildUrl(requestType);

            logMessage("\turl:" + urlStr);
            httpsConn = (HttpsURLConnection) new URL(urlStr).openConnection();
            // Routes the TLS handshake through the pinned store's SSL context instead of the
            // platform default.
            httpsConn.setSSLSocketFactory(certStore.getContext().getSocketFactory());

            httpsConn.setRequestMethod("GET");
            httpsConn.setRequestProperty("Content-Type", "application/json");
            httpsConn.setRequestProperty("Accept", "application/json");
            httpsConn.setRequestProperty("Authorization", "Token " + auth_token);
            httpsConn.connect();

            // Any status other than 200 is thrown here and handled by the outer catch, which marks
            // the request failed.
            if (httpsConn.getResponseCode() != 200) {
                throw new Exception("Invalid server response code - " + httpsConn.getResponseCode());
            }

            BufferedReader responseReader = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()));
            StringBuilder responseBuilder = new StringBuilder();
            String line;
            //read in server response
            while ((line = responseReader.readLine()) != null) {
                responseBuilder.append(line);
            }
            responseReader.close();

            // Cleared before parsing so the list holds only this response's points.
            points.clear();

            String responseStr = responseBuilder.toString();
            logMessage("\tResponse: " + responseStr);
            JSONArray array = new JSONArray(responseStr);
            for(int i=0; i<array.length(); i++) {
                JSONObject collection = array.getJSONObject(i);
                String bssid = optString("bssid",collection);
                // The server's BSSID is upper-cased before the lookup in the scan list; a missing
                // bssid becomes an empty string.
                boolean connected = scanned_networks.contains(bssid.toUpperCase());
                DangerZoneWifiPoint point = new DangerZoneWifiPoint(
                        optString("ssid",collection),
                        bssid,
                        optString("capabilities",collection),
                        optString("id",collection),
                        Double.toString(optDouble("gpsLatitude",collection)),
                        Double.toString(optDouble("gpsLongitude",collection)),
                        optBoolean("isOpen",collection),
                        connected);

                // CURRENT takes the danger flag from the server's "status" field, and NEAR marks
                // every point dangerous. REGION leaves the point's own setting untouched.
                if(requestType == DangerZoneRequestListener.DZ_REQUEST_TYPE.CURRENT) {
                    point.setDangerous(optBoolean("status", collection));
                } else if(requestType == DangerZoneRequestListener.DZ_REQUEST_TYPE.NEAR){
                    point.setDangerous(true);
                }

                if (collection.has("groupDetails")) {
                    // a failure here stops reading the details but keeps the point
                    try {
                        JSONArray details = collection.getJSONArray("groupDetails");
                        for(int j=0;j<details.length();j++) {
                            JSONObject detail = details.getJSONObject(j);
                            int rep = optInt("count",detail);
                            String time = optString("time",detail);
                            String str = optString("threat",detail);
                            int id = optInt("threatId",detail);
                            point.addDetail(rep, time, str, id);
                        }
                    } catch (Exception e) {
                        logMessage("\tException: " + e);
                    }
                }

                // Only dangerous points reach the listener.
                if(point.isDangerous()){
                    points.add(point);
                }
            }

        } catch (Exception e) {
            logMessage("Exception: " + e);
            failed = true;
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            if (httpsConn!= null) {
                httpsConn.disconnect();
            }
        }
        return null;
    }

    private static void logMessage(String message){
        ZLog.i("DangerZoneRequest: " + message);
    }

    @Override
    protected void onCancelled() {
        logMessage("onCancelled");
    }

    @Override
    protected void onPostExecute(Void result) {
        deliverResult(result);
    }

    /**
     * Runs on the main thread via onPostExecute. The listener must be non-null, because one of its
     * two callbacks is always invoked here.
     */
    protected void deliverResult(Void v){

        logMessage("onPostExecute: type=" + requestType);

        if(failed)
            listener.onRequestError(requestType);
        else
            listener.onRequestComplete(requestType,points);
    }

    /**
     * Returns an empty string when the key is absent or getString throws, so callers never see
     * null.
     */
    private String optString(String key, JSONObject from){
        String str = "";
        try{
            if(from.has(key))
                str = from.getString(key);
        } catch(JSONException e){
            logMessage("\tException: " + e);
        }

        return str;
    }

    /**
     * Returns -1 when the key is absent or not an int; for example, a detail without "count" is
     * recorded with -1 repetitions.
     */
    private int optInt(String key, JSONObject from){
        int value = -1;
        try{
            if(from.has(key))
                value = from.getInt(key);
        } catch(JSONException e){
            logMessage("\tException: " + e);
        }
        return value;
    }

    /**
     * Returns false when the key is absent or not a boolean, so a point missing "status" is
     * treated as not dangerous.
     */
    private boolean optBoolean(String key, JSONObject from){
        boolean value = false;

        try{
            if(from.has(key))
                value = from.getBoolean(key);
        } catch(JSONException e){
            logMessage("\tException: " + e);
        }

        return value;
    }

    /**
     * Returns 0 when the key is absent or not numeric, so a missing gpsLatitude reaches the point
     * as "0.0".
     */
    private double optDouble(String key, JSONObject from){
        double value = 0;
        try{
            if(from.has(key))
                value = from.getDouble(key);
        } catch(JSONException e){
            logMessage("\tException: " + e);
        }
        return value;
    }
}
