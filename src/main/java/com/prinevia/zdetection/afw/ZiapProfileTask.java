/*
 * Fetches a ZiapProfile from a local service over UDP on a background thread and hands the result
 * to a listener in onPostExecute. doInBackground calls fetchProfile. That method encrypts a JSON
 * request naming this package with the owner's socket keys, sends it to the loopback address,
 * waits for one encrypted reply, and decrypts and parses it. onPostExecute then calls
 * deliverResult. If any step fails, the task still stores a default profile built from empty JSON
 * and records the exception, so the listener receives onException instead of onResult.
 */
package com.prinevia.zdetection.afw;

import android.net.TrafficStats;
import android.os.AsyncTask;

import com.prinevia.zlog.ZLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

class ZiapProfileTask extends AsyncTask {
    // Counters that only drive the control-flow checks below.
    private static int seedCounter = 1;
    private static int flowCounter;
    /**
     * profile and error are written on the background thread in fetchProfile and read in
     * deliverResult after it finishes.
     */
    private ZiapProfileRequestIF listener;
    private ZiapProfile profile;
    private Exception error;
    /**
     * Supplies the package name, the socket keys, encrypt and decrypt, and the personal-user flag
     * that picks the port.
     */
    private EnterpriseProfileManager owner;

    ZiapProfileTask(EnterpriseProfileManager enterpriseProfileManager, ZiapProfileRequestIF ziapProfileRequestIF) {
        this.owner = enterpriseProfileManager;
        this.listener = ziapProfileRequestIF;
    }

    /**
     * The request carries only the package name under "package".
     */
    private JSONObject buildRequest() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("package", this.owner.getPackageName());
        int current = flowCounter;
        int step = ((current | 21) << 1) - (current ^ 21);
        seedCounter = step % 128;
        if (step % 2 == 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
        return request;
    }

    private void log(String message, Object... args) {
        ZLog.i("ZiapProfileTask :" + message, args);
        int current = seedCounter;
        int step = ((current | 17) << 1) - (current ^ 17);
        flowCounter = step % 128;
        if (step % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    /**
     * Always returns null; its results travel through the profile and error fields.
     */
    protected Void fetchProfile(Void... params) {
        log("\tdoInBackground()", new Object[0]);
        this.owner.getSocketKeys2();
        DatagramSocket socket = null;
        try {
            // Tags socket traffic from this thread for TrafficStats accounting.
            TrafficStats.setThreadStatsTag(10002);
            InetAddress address = InetAddress.getByName("127.0.0.1");
            socket = new DatagramSocket();
            // Bounds the wait in receive to 750 ms. If no reply comes, the timeout exception lands
            // in the catch and the listener gets onException.
            socket.setSoTimeout(750);
            JSONObject request = buildRequest();
            log("\tJSON request: " + request.toString(), new Object[0]);
            byte[] bytes = this.owner.encrypt(request.toString(), this.owner.getSocketKeys2()).getBytes();
            // The port depends on the owner: 12222 for a personal user, 12223 otherwise.
            socket.send(new DatagramPacket(bytes, bytes.length, address, this.owner.isPersonalUser() ? 12222 : 12223));
            // A datagram longer than 4096 bytes is truncated to this buffer.
            byte[] buffer = new byte[4096];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            // Decodes only the received length, so the unused tail of the buffer is ignored; the
            // platform default charset is used.
            String response = new String(packet.getData(), 0, packet.getLength());
            log("\tRead Response: " + response, new Object[0]);
            String decrypted = this.owner.decrypt(response, this.owner.getSocketKeys2());
            this.profile = ZiapProfile.fromJson(new JSONObject(decrypted));
        } catch (Exception e) {
            log("\t\tIOException: " + e, new Object[0]);
            // An empty JSONObject makes fromJson fall back to all defaults: NOT_RUNNING,
            // NOT_DETECTING, false and empty strings.
            this.profile = ZiapProfile.fromJson(new JSONObject());
            this.error = e;
        } finally {
            // The socket is null only if construction failed, so closing is skipped in that case.
            if (socket != null) {
                socket.close();
            }
        }
        return null;
    }

    /**
     * When no listener is set, the result is dropped. Otherwise exactly one of onResult or
     * onException is called, chosen by whether fetchProfile recorded an error.
     */
    protected void deliverResult(Void result) {
        int step = flowCounter + 1;
        seedCounter = step % 128;
        int parity = step % 2;
        if (this.listener != null) {
            int listenerStep = flowCounter + 9;
            seedCounter = listenerStep % 128;
            int listenerParity = listenerStep % 2;
            if (this.error == null) {
                this.listener.onResult(this.profile);
            } else {
                int current = flowCounter;
                int errorStep = (current ^ 19) + ((current & 19) << 1);
                seedCounter = errorStep % 128;
                int errorParity = errorStep % 2;
                this.listener.onException(this.error);
                int seed = seedCounter;
                int afterStep = ((seed | 63) << 1) - (seed ^ 63);
                flowCounter = afterStep % 128;
                int afterParity = afterStep % 2;
            }
        }
        int lastStep = seedCounter + 53;
        flowCounter = lastStep % 128;
        int lastParity = lastStep % 2;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        int step = flowCounter + 39;
        seedCounter = step % 128;
        int parity = step % 2;
        Void result = fetchProfile((Void[]) params);
        int current = flowCounter;
        int nextStep = ((current | 13) << 1) - (current ^ 13);
        seedCounter = nextStep % 128;
        int nextParity = nextStep % 2;
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        int current = flowCounter;
        int step = (current & 93) + (current | 93);
        seedCounter = step % 128;
        boolean even = step % 2 == 0;
        deliverResult((Void) result);
        if (even) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
    }
}
