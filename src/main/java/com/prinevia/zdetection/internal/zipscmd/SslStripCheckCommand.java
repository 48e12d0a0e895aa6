/*
 * Answers a console command that checks for SSL stripping. It fetches the command's plain-http
 * test page and looks in the reply for links to the matching https page. handle starts
 * runSslStripCheck, which works out the expected https url and path, then fetches on a new
 * background thread. A fetch that throws makes it call itself again with a higher retry count
 * until the limit, where it acknowledges failure. fetchHttpResponse gathers headers and body into
 * one dump, reports a threat at most once per fetch when a matching link lacks https, and ends by
 * acknowledging the command with that dump through notifyCommandExecuted.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.net.Uri;

import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;
import com.prinevia.zdetection.internal.handlers.CommandHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class SslStripCheckCommand implements CommandHandler {

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        return ZipsZcloud.zips_command_names.COMMAND_CHECK_SSL_STRIP;
    }

    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand command, String commandId) {
        // Each handled command starts with a retry count of zero.
        String url = command.getCheckSslStrip().getUrl();
        runSslStripCheck(commandId, url, 0);
    }

    private static void runSslStripCheck(final String commandId, final String url, final int retries) {
        String httpsUrl;
        final String expectedPath;
        int maxRetries = 5;
        // This is true only when retries is above maxRetries, since the two branch values differ.
        // Counts 0 through 5 fetch, six tries in all, and count 6 ends here.
        if ((retries > maxRetries ? 79 : '&') != '&') {
            ZLog.i("ssl strip reached max retry count", "retries", retries);
            // the command is acknowledged with a failing exit code, so it is not left pending
            notifyCommandExecuted(com.prinevia.zcloud.common.Zcloud.zEventCommandExecuted.newBuilder().setCommandId(commandId).setExitCode(1).build());
            return;
        }

        httpsUrl = url.replace("ssl_test", "ssl_accept").replace("http://", "https://");
        // The encoded path, /ssl_accept in that example, is what a body line must contain to count
        // as a link to the test page, whatever its scheme.
        expectedPath = Uri.parse(httpsUrl).getEncodedPath();

        ZLog.i("Running command: Check ssl strip", "url", url, "retries", retries);

        // The fetch runs off the caller's thread, so handle returns at once, and each retry starts
        // its own new thread.
        new Thread() {
            public void run() {
                try {
                    fetchHttpResponse(commandId, url, httpsUrl, expectedPath);
                } catch (Exception e) {
                    ZLog.w("SSLStrip fetch failed", "retries", retries, "error", e);
                    try {
                        // Any exception from the fetch, including a timeout or failed connect,
                        // leads here with the count raised by one.
                        runSslStripCheck(commandId, url, retries + 1);
                    } catch (Exception ignored) {
                        // a failed retry is dropped
                    }
                }
            }
        }.start();

    }

    /** Sends the console the command's queue-item-executed acknowledgement. */
    private static void notifyCommandExecuted(com.prinevia.zcloud.common.Zcloud.zEventCommandExecuted eventCommandExecuted) {
        // The header type and generic-event name tell the receiver how to read the event, and the
        // executed details ride in the general-event body.
        com.prinevia.zcloud.common.Zcloud.zEventHeader header = com.prinevia.zcloud.common.Zcloud.zEventHeader.newBuilder().setType(com.prinevia.zcloud.common.Zcloud.event_type.GENERIC_EVENT).setGenericEvent(com.prinevia.zcloud.common.Zcloud.generic_event_names.EVENT_COMMAND_QUEUE_ITEM_EXECUTED_ACK).build();
        com.prinevia.zcloud.common.Zcloud.zGeneralEvent generalEvent = com.prinevia.zcloud.common.Zcloud.zGeneralEvent.newBuilder().setCmdExe(eventCommandExecuted).build();
        Zcloud.notifyEventObj(com.prinevia.zcloud.common.Zcloud.zEvent.newBuilder().setHeader(header).setGeneralEvent(generalEvent).build());
    }

    /**
     * This fetches the original plain-http address, not expectedUrl. An IOException thrown before
     * or during reading reaches the caller's retry path.
     */
    private static void fetchHttpResponse(String commandId, String http_url, String expectedUrl, String expectedPath) throws IOException {
        URL url = new URL(http_url);
        URLConnection urlConnection = url.openConnection();
        // Each timeout is 30000 ms, so a stalled connect or read fails after 30 seconds and leads
        // to a retry.
        urlConnection.setReadTimeout(30000);
        urlConnection.setConnectTimeout(30000);
        // getInputStream performs the request, and the reader decodes with the platform default
        // charset.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        StringBuilder stringBuilder;
        boolean hasUrl = false;
        boolean threatSent = false;
        int lines = 0;


        try {
            stringBuilder = new StringBuilder();

            Map<String, List<String>> map = urlConnection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                List<String> values = entry.getValue();
                for (String value : values) {
                    // Header entries go first in the dump as key: value, with no separator between
                    // entries or before the body lines, which are also joined without newlines.
                    stringBuilder.append(entry.getKey() + ": "+ value);
                }
            }

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                ZLog.d("SSLStrip received http line", "line", line);
                lines++;
                // The loop stops before appending the 1001st line, so the dump holds at most 1000
                // body lines and the scan ignores the rest.
                if (lines > 1000) {
                    ZLog.w("SSLStrip - received more than 1000 lines, giving up");
                    break;
                }
                stringBuilder.append(line);
                // a line holding the expected path must carry the https url, otherwise the link was downgraded
                if (line.contains(expectedPath)) {
                    hasUrl = true;
                    if ((line.contains(expectedUrl))) {
                        ZLog.i("SSLStrip found expected url, ssl strip not active", "url", expectedUrl);
                    } else if (!threatSent) {
                        threatSent = true;
                        ZLog.w("SSLStrip - found bad http url, sslstrip is in progress, sending threat to zconsole");
                        // This fires once, for the first bad matching line, the reply holding the
                        // content read up to that line.
                        ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.SSL_STRIP.ordinal()).setSslStripReply(stringBuilder.toString()).build();
                        ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder().
                                setThreatDetected(threatDetected).
                                build();
                        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
                    }
                }


            }
            // Missing the path entirely is only logged; it raises no threat and still ends in a
            // success acknowledgement.
            if (!hasUrl) {
                ZLog.w("Did not find correct string in ssl strip test - possible a captive portal or phishing attempt");
            }

            ZLog.i("SSLStrip - Complete - sending http content to zconsole");
            // Exit code 0 is sent whether or not a threat was reported, and the dump carries the
            // headers and every line read.
            ZipsZcloud.SuccessSSLCheckSummary summary = ZipsZcloud.SuccessSSLCheckSummary.newBuilder().setReturnedServerData("").setHttpResponseDump(stringBuilder.toString()).build();
            notifyCommandExecuted(com.prinevia.zcloud.common.Zcloud.zEventCommandExecuted.newBuilder().setCommandId(commandId).setExitCode(0).setSslCheckSummary(summary).build());

        } finally {
            // The reader is closed even when reading throws, before the exception travels on to
            // the retry path.
            bufferedReader.close();
        }
    }
}
