/*
 * Turns an email address into locator configuration by POSTing its domain to an HTTPS endpoint on
 * a dedicated background thread, and reports progress as sticky bus events. The constructor picks
 * the test or production URL. If that URL is empty it posts NOT_SUPPORTED and starts no thread.
 * requestLocator2 posts REQUESTING and queues the address. The handler thread then runs
 * handleRequest, which may switch the endpoint by suffix, performs the POST, stores lastResponse
 * and posts COMPLETE. reset clears the stored reply and goes back to IDLE or NOT_SUPPORTED.
 */
package com.prinevia.zips.locator;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.ui.util.AppUtils;

import gov.nyc.zips.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class LocatorManager {
    private String locatorUrl;
    private Context context;
    private Handler handler;
    private LocatorResponse lastResponse;
    /**
     * The sending and receiving sides share this one message code. handleMessage ignores any other
     * code, and hasMessages uses it to detect a queued request.
     */
    private int messageWhat = 0;

    public LocatorManager(Context context) {
        this.context = context;

        boolean isBuild = AppUtils.isTestBuild();
        this.locatorUrl = context.getResources().getString(isBuild ? R.string.locator_test_url : R.string.locator_service_url);

        LocatorStateEvent.LocatorState state;
        // With an empty URL no thread or handler is created, so handler stays null.
        if (TextUtils.isEmpty(this.locatorUrl)) {
            state = LocatorStateEvent.LocatorState.NOT_SUPPORTED;
        } else {
            HandlerThread thread = new HandlerThread("LocatorManagerThread");
            thread.start();

            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == messageWhat) {
                        String uri = (String) msg.obj;
                        handleRequest(uri);
                    }
                }
            };

            lastResponse = null;
            state = LocatorStateEvent.LocatorState.IDLE;
        }

        // Posting sticky lets subscribers that register later still receive the current state.
        BusHelper.postSticky(LocatorStateEvent.fromState(state));
    }

    private LocatorResponse postRequest(String locatorUrl, String postBody) {
        LocatorResponse response = null;
        HttpsURLConnection conn = null;
        DataOutputStream wr = null;

        try {
            PinnedCertStore certStore = PinnedCertStore.getInstance();
            URL url = new URL(locatorUrl);
            conn = (HttpsURLConnection) url.openConnection();
            // The socket factory comes from the pinned certificate store's SSL context, so this
            // connection uses that store's trust setup rather than the platform default.
            conn.setSSLSocketFactory(certStore.getContext().getSocketFactory());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept","application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();

            wr = new DataOutputStream(conn.getOutputStream());
            // writeBytes sends only the low byte of each char, so the body is the domain text
            // written one byte per character.
            wr.writeBytes(postBody);
            wr.flush();
            wr.close();

            // The status code is read first, and readResponse then chooses between the error
            // stream and the input stream.
            response = new LocatorResponse(conn.getResponseCode());
            response.readResponse(conn);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // An exception before the response object exists produces code -1, which isSuccess reports
        // as false, so callers never receive null.
        return response != null ? response : new LocatorResponse(-1);
    }

    private void handleRequest(String uri) {
        String domain = parseDomain(uri);

        // The switch runs before postRequest reads locatorUrl, so it applies to this request and
        // also stays in effect for later ones.
        setLocatorFromEmail2(uri);

        LocatorResponse response = postRequest(locatorUrl, domain);
        // The stored email is the full address, not the domain that was posted.
        response.setEmail(uri);

        this.lastResponse = response;

        // COMPLETE is posted whether or not the request succeeded, so listeners must check
        // getLastResponse for the code.
        BusHelper.postSticky(LocatorStateEvent.fromState(LocatorStateEvent.LocatorState.COMPLETE));
    }

    // Email suffixes "@live", "@dev" and "@test" switch the locator endpoint.
    private void setLocatorFromEmail2(String email) {
        // Any other suffix, or an empty address, leaves the current endpoint unchanged. For
        // example, "user@dev" swaps to the test URL.
        if (!TextUtils.isEmpty(email)) {
            if (email.endsWith("@live")) {
                Toast.makeText(this.context, "Using the production locator", Toast.LENGTH_SHORT).show();
                locatorUrl = this.context.getString(R.string.locator_service_url);
            } else if (email.endsWith("@dev") || email.endsWith("@test")) {
                Toast.makeText(this.context, "Using the test locator", Toast.LENGTH_SHORT).show();
                locatorUrl = this.context.getString(R.string.locator_test_url);
            }
        }
    }

    public LocatorResponse getLastResponse() {
        return lastResponse;
    }

    protected String parseDomain(String uri) {
        String domain = "";

        String[] split = uri.split("@");

        if (split.length >= 2) {
            String[] domains = split[1].split(Pattern.quote("."));

            if (domains.length >= 2) {
                domain = domains[domains.length - 2] + "." + domains[domains.length - 1];
            } else {
                domain = split[1];
            }
        }

        return domain;
    }

    public void requestLocator2(String uri) {
        // A request that is still waiting in the queue causes this one to be dropped. Once the
        // handler has taken a message, a new request can be queued.
        if (!handler.hasMessages(messageWhat)) {
            BusHelper.postSticky(LocatorStateEvent.fromState(LocatorStateEvent.LocatorState.REQUESTING));

            Message msg = handler.obtainMessage(messageWhat, uri);
            handler.sendMessage(msg);
        }
    }

    /**
     * This can become true only through the constructor's choice or a later suffix switch in
     * setLocatorFromEmail2.
     */
    public boolean isLocatorConfigured() {
        return !TextUtils.isEmpty(locatorUrl);
    }

    public void reset() {
        lastResponse = null;
        // The state reported follows the current URL, which a suffix switch may have changed since
        // construction.
        BusHelper.postSticky(LocatorStateEvent.fromState(TextUtils.isEmpty(locatorUrl) ? LocatorStateEvent.LocatorState.NOT_SUPPORTED : LocatorStateEvent.LocatorState.IDLE));
    }
}
