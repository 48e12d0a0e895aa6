/*
 * Exposes network helpers that register hands to six function objects under numeric IDs, with each
 * run* method unpacking positional JSON arguments into a typed call. httpRequest2 and httpFetch
 * read a response body into memory, sendRequest streams it into a temp file and renames it onto a
 * target path, and fetchCertificates captures a server chain through CertCollector. Requests can
 * be routed over SslContextHolder.boundNetwork when wifi-only is asked, can use the socket factory
 * of SslContextHolder.defaultContext, and can send a bearer token stored in the zdd preferences.
 * URLs starting with assets are answered locally, and the port helpers bind a local socket and
 * close it at once.
 */
package com.prinevia.zdd.functions;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.net.TrafficStats;
import android.widget.ExpandableListView;

import com.prinevia.ReflectiveLoader;
import com.prinevia.zdd.SslContextHolder;
import com.prinevia.zdd.ZDD;
import com.prinevia.zlog.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetFunctions extends JsonCommand {
    Object runFetchCertificates(JSONArray args) throws Exception {
        // Arguments: url, timeout in seconds (0 when absent), and the wifi-only flag.
        return fetchCertificates(optString(args, 0), args.optInt(1, 0), args.optBoolean(2));
    }

    Object runHttpRequest(JSONArray args) throws Exception {
        // Indexes follow httpRequest2's parameters in order. optDouble gives NaN when index 9 is
        // absent, and NaN > 0 is false, so the 5000 ms default applies.
        return httpRequest2(optString(args, 0), optString(args, 1), optArg(args, 2), optString(args, 3), args.optBoolean(4), args.optBoolean(5), args.optBoolean(6), args.optJSONObject(7), args.optBoolean(8), args.optDouble(9), args.optBoolean(10));
    }

    final Object runSendRequest(JSONArray args) throws Exception {
        // Here url comes first and the method third; the body at index 3 may be any JSON value and
        // is sent as its toString text.
        return sendRequest(optString(args, 0), optArg(args, 1), optString(args, 2), optArg(args, 3), optString(args, 4), args.optBoolean(5), args.optBoolean(6), args.optJSONObject(7), args.optBoolean(8));
    }

    final Object runHttpFetch(JSONArray args) throws Exception {
        return httpFetch(optString(args, 0), optString(args, 1), args.optBoolean(2));
    }

    final Object runUdpPortOpen(JSONArray args) throws Exception {
        return Boolean.valueOf(isUdpPortOpen(args.optInt(0, 0)));
    }

    final Object runTcpPortOpen(JSONArray args) throws Exception {
        return Boolean.valueOf(isTcpPortOpen(args.optInt(0, 0)));
    }

    public NetFunctions(Context context) {
        super(context);
    }

    public void register(ZDD zdd) {
        ZDD.registerFunction(4, new ForwardingFunctionR(this));
        ZDD.registerFunction(5, new RRelayC(this));
        ZDD.registerFunction(7, new RRelayD(this));
        ZDD.registerFunction(12, new RDelegate(this));
        ZDD.registerFunction(160, new RRelay(this));
        ZDD.registerFunction(166, new UdpPortFunction(this));
    }

    /**
     * Performs one HTTP exchange and returns an object with status_code, the first value of each
     * response header under a decoded key, and the body under result.
     */
    private JSONObject httpRequest2(String method, String url, Object postData, String authz, boolean parseJson, boolean useSslContext, boolean useCaches, JSONObject headers, boolean wifi_only_request, double timeoutSec, boolean noFollowRedirects) throws JSONException, IOException {
        // An assets URL makes no request: it returns status 200 with empty Last-Modified and ETag
        // values and no result key.
        if (url.startsWith("assets")) {
            JSONObject resp = new JSONObject();
            resp.put("status_code", 200);
            JSONObject lastHeaders = new JSONObject();
            lastHeaders.put("Last-Modified", "");
            lastHeaders.put("ETag", "");
            resp.put(decodeString(tableBytes[19], tableBytes[7], tableBytes[20]), lastHeaders);
            return resp;
        }
        // Logs the URL's hashCode so the later status line can be matched to this request.
        logMessage("httpRequest(" + url.hashCode() + ")" + url);
        JSONObject resp2 = new JSONObject();
        // Wifi-only fails before any connection is opened when no network is bound.
        if (wifi_only_request && SslContextHolder.boundNetwork == null) {
            throw new RuntimeException("wifi_only, but no wifi network available");
        }
        // Opening through the bound Network sends the socket over that network instead of the
        // default route.
        HttpURLConnection connection = wifi_only_request ? (HttpURLConnection) SslContextHolder.boundNetwork.openConnection(new URL(url)) : (HttpURLConnection) new URL(url).openConnection();
        // The replacement socket factory applies only to https connections; for plain http the
        // flag has no effect.
        if (useSslContext && (connection instanceof HttpsURLConnection)) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(SslContextHolder.defaultContext.getSocketFactory());
        }
        connection.setRequestMethod(method);
        String bearer = authz;
        // The literal zddbearer means the token stored under bearer in the zdd preferences is
        // used; if none is stored, bearer is null and no Authorization header is sent.
        if ("zddbearer".equals(authz)) {
            bearer = this.context.getSharedPreferences("zdd", Context.MODE_PRIVATE).getString("bearer", null);
        }
        if (bearer != null && !bearer.isEmpty()) {
            connection.setRequestProperty("Authorization", bearer);
        }
        // Example: timeoutSec 2.5 gives 2500 ms for both connect and read, while 0, negative
        // values or NaN give 5000 ms.
        int timeoutMs = timeoutSec > 0 ? (int) (timeoutSec * 1000) : 5000;
        connection.setReadTimeout(timeoutMs);
        connection.setConnectTimeout(timeoutMs);
        if (noFollowRedirects) {
            connection.setInstanceFollowRedirects(false);
        }
        connection.setUseCaches(useCaches);
        // Tags this thread's sockets with 9112 for TrafficStats accounting; the tag stays on the
        // thread after this method returns.
        TrafficStats.setThreadStatsTag(9112);
        // These JSON headers are set before the caller's headers, so a caller-supplied
        // Content-Type or Accept replaces them.
        if (!(postData == null)) {
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", decodeString(tableBytes[24], tableBytes[7], tableBytes[7]));
        }
        if (headers != null) {
            Iterator<String> it = headers.keys();
            while (it.hasNext()) {
                String key = it.next();
                connection.setRequestProperty(key, headers.getString(key));
            }
        }
        if (postData != null) {
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            try {
                // The body is the value's toString encoded as UTF-8; a JSONObject or JSONArray
                // yields its compact JSON text.
                os.write(postData.toString().getBytes(StandardCharsets.UTF_8));
                if (os != null) {
                    os.close();
                }
            } catch (Throwable th) {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
        }
        // getResponseCode sends the request and reads the status line; the code is cached, so the
        // second call does not resend.
        logMessage("status_code(" + url.hashCode() + ")" + connection.getResponseCode());
        resp2.put("status_code", connection.getResponseCode());
        JSONObject rawHeaders = new JSONObject();
        // Only the first value of each header is kept, and the status line, which
        // HttpURLConnection lists under a null key, is skipped by the null check.
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            String headerKey = entry.getKey();
            String headerValue = entry.getValue().get(0);
            if (headerKey != null && headerValue != null) {
                rawHeaders.put(entry.getKey(), entry.getValue().get(0));
            }
        }
        resp2.put(decodeString(tableBytes[19], tableBytes[7], tableBytes[20]), rawHeaders);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // getInputStream throws for 4xx and 5xx statuses, so such responses end in an IOException
        // here and the status and headers already gathered are not returned.
        InputStream is = connection.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            while (true) {
                int length = is.read(buffer);
                // A zero-byte read ends the loop just like end of stream (-1).
                if (length > 0) {
                    result.write(buffer, 0, length);
                } else {
                    break;
                }
            }
            if (is != null) {
                is.close();
            }
            // Decodes with the platform default charset, which on Android is UTF-8.
            String respStr = new String(result.toByteArray());
            // With parseJson, a body starting with [ becomes a JSONArray, and anything else must
            // parse as a JSONObject or a JSONException is thrown; a body with leading whitespace
            // takes the object path.
            if (parseJson) {
                resp2.put("result", respStr.startsWith("[") ? new JSONArray(respStr) : new JSONObject(respStr));
            } else {
                resp2.put("result", respStr);
            }
            return resp2;
        } catch (Throwable th3) {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable th4) {
                    th3.addSuppressed(th4);
                }
            }
            throw th3;
        }
    }

    private void logMessage(String message) {
        ZLog.i("NetFunctions", message);
    }

    /**
     * Downloads url into the file named by messageObject, returning status_code, length in bytes
     * and the first-value headers. Data goes into a temp file in the app's files directory and is
     * renamed onto the target only after the whole body is written, so a failed transfer leaves
     * the target as it was.
     */
    private JSONObject sendRequest(String url, Object messageObject, String method, Object postData, String authz, boolean useSslContext, boolean useCaches, JSONObject headers, boolean wifi_only_request) throws JSONException, IOException {
        String filepath;
        String str = method;
        // A JSONObject without filepath throws JSONException, and a null messageObject throws
        // NullPointerException.
        if (messageObject instanceof JSONObject) {
            filepath = ((JSONObject) messageObject).getString("filepath");
        } else {
            filepath = messageObject.toString();
        }
        if (url.startsWith("assets")) {
            JSONObject resp = new JSONObject();
            String inName = url.substring(9);
            File tmpFile = File.createTempFile("zdownload", ".tmp", this.context.getFilesDir());
            FileOutputStream tmpOS = new FileOutputStream(tmpFile);
            try {
                AssetManager assets = this.context.getAssets();
                InputStream in;
                try {
                    // A reflectively loaded class's static AppIdentity method is called with the
                    // AssetManager and the asset name, and its result is used as an InputStream.
                    float distance = PointF.length(0.0F, 0.0F);
                    in = (InputStream) ((Class<?>) ReflectiveLoader.loadClass((char) (distance > 0.0F ? 1 : distance == 0.0F ? 0 : -1), ImageFormat.getBitsPerPixel(0) + 1, 17 - ExpandableListView.getPackedPositionGroup(0L))).getMethod("AppIdentity", AssetManager.class, String.class).invoke(null, assets, inName);
                } catch (Throwable th) {
                    // Report the invoked method's own exception rather than the reflection wrapper
                    Throwable cause = th.getCause();
                    throw rethrow(cause != null ? cause : th);
                }
                try {
                    int total = 0;
                    byte[] buffer = new byte[16384];
                    while (true) {
                        int length = in.read(buffer);
                        // Stops at end of stream (-1) and also on a zero-byte read.
                        if (0 >= length) {
                            break;
                        }
                        tmpOS.write(buffer, 0, length);
                        total += length;
                    }
                    resp.put("status_code", 200);
                    resp.put("length", total);
                    JSONObject lastHeaders = new JSONObject();
                    lastHeaders.put("Last-Modified", "");
                    lastHeaders.put("ETag", "");
                    resp.put(decodeString(tableBytes[19], tableBytes[7], tableBytes[20]), lastHeaders);
                    if (in != null) {
                        in.close();
                    }
                    tmpOS.close();
                    // After a successful rename the temp path no longer exists, so delete returns
                    // false; delsuccess only tells something when the rename failed.
                    boolean renameSuccess = tmpFile.renameTo(new File(filepath));
                    boolean delsuccess = tmpFile.delete();
                    if (renameSuccess) {
                        return resp;
                    }
                    throw new RuntimeException("Tmpfile rename failed " + tmpFile.getAbsolutePath() + " to " + filepath + ". delsuccess:" + delsuccess);
                } catch (Throwable th) {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable th1) {
                            th.addSuppressed(th1);
                        }
                    }
                    throw th;
                }
            } catch (Throwable th2) {
                try {
                    tmpOS.close();
                } catch (Throwable th3) {
                    th2.addSuppressed(th3);
                }
                tmpFile.delete();
                throw th2;
            }
        } else {
            JSONObject resp2 = new JSONObject();
            if (wifi_only_request && SslContextHolder.boundNetwork == null) {
                throw new RuntimeException("wifi_only, but no wifi network available");
            }
            HttpURLConnection connection = wifi_only_request ? (HttpURLConnection) SslContextHolder.boundNetwork.openConnection(new URL(url)) : (HttpURLConnection) new URL(url).openConnection();
            if (useSslContext && (connection instanceof HttpsURLConnection)) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(SslContextHolder.defaultContext.getSocketFactory());
            }
            // A null method defaults to GET, and unlike httpRequest2 both timeouts are fixed at
            // 5000 ms.
            if (str == null) {
                str = "GET";
            }
            connection.setRequestMethod(str);
            String bearer = authz;
            if ("zddbearer".equals(authz)) {
                bearer = this.context.getSharedPreferences("zdd", Context.MODE_PRIVATE).getString("bearer", null);
            }
            if (bearer != null && !bearer.isEmpty()) {
                connection.setRequestProperty("Authorization", bearer);
            }
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setUseCaches(useCaches);
            TrafficStats.setThreadStatsTag(9112);
            if (headers != null) {
                Iterator<String> it = headers.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    connection.setRequestProperty(key, headers.getString(key));
                }
            }
            // Here the JSON headers are set after the caller's headers, so they replace any
            // Content-Type or Accept the caller gave.
            if (postData != null) {
                connection.setRequestProperty("Content-Type", "application/json; utf-8");
                connection.setRequestProperty("Accept", decodeString(tableBytes[24], tableBytes[7], tableBytes[7]));
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                try {
                    String body = postData.toString();
                    Charset charset = StandardCharsets.UTF_8;
                    byte[] bodyBytes;
                    try {
                        // Calls a String method by reflection with the UTF-8 charset and uses its
                        // byte[] result as the request body.
                        bodyBytes = (byte[]) String.class.getMethod(decodeString((byte) (tableKey & 6), tableBytes[24], tableBytes[24]), Charset.class).invoke(body, charset);
                    } catch (Throwable th) {
                        Throwable cause = th.getCause();
                        throw rethrow(cause != null ? cause : th);
                    }
                    os.write(bodyBytes);
                    if (os != null) {
                        os.close();
                    }
                } catch (Throwable th3) {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Throwable th4) {
                            th3.addSuppressed(th4);
                        }
                    }
                    throw th3;
                }
            }
            resp2.put("status_code", connection.getResponseCode());
            JSONObject lastHeaders2 = new JSONObject();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                String headerKey = entry.getKey();
                String headerValue = entry.getValue().get(0);
                if (headerKey != null && headerValue != null) {
                    lastHeaders2.put(entry.getKey(), entry.getValue().get(0));
                }
            }
            resp2.put(decodeString(tableBytes[19], tableBytes[7], tableBytes[20]), lastHeaders2);
            // The temp file is created only after the status and headers have arrived, so a failed
            // connection leaves no file behind.
            File tmpFile2 = File.createTempFile("zdownload", ".tmp", this.context.getFilesDir());
            FileOutputStream tmpOS2 = new FileOutputStream(tmpFile2);
            try {
                // For error statuses getInputStream throws, and the outer catch then deletes the
                // still-empty temp file.
                InputStream is = connection.getInputStream();
                try {
                    int total2 = 0;
                    byte[] buffer2 = new byte[16384];
                    while (true) {
                        int length2 = is.read(buffer2);
                        if (length2 <= 0) {
                            break;
                        }
                        tmpOS2.write(buffer2, 0, length2);
                        total2 += length2;
                    }
                    resp2.put("length", total2);
                    if (is != null) {
                        is.close();
                    }
                    tmpOS2.close();
                    boolean renameSuccess2 = tmpFile2.renameTo(new File(filepath));
                    boolean delsuccess2 = tmpFile2.delete();
                    if (renameSuccess2) {
                        return resp2;
                    }
                    throw new RuntimeException("Tmpfile rename failed " + tmpFile2.getAbsolutePath() + " to " + filepath + ". delsuccess:" + delsuccess2);
                } catch (Throwable th5) {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Throwable th6) {
                            th5.addSuppressed(th6);
                        }
                    }
                    throw th5;
                }
            } catch (Throwable th7) {
                try {
                    tmpOS2.close();
                } catch (Throwable th8) {
                    th7.addSuppressed(th8);
                }
                tmpFile2.delete();
                throw th7;
            }
        }
    }

    /**
     * Opens a TLS connection whose only trust manager is CertCollector and returns the PEM chain
     * it recorded. CertCollector throws from every server check, so connect is expected to fail;
     * that exception is rethrown only when no chain was captured, for example when DNS or the
     * connect timeout fails before the handshake.
     */
    private JSONArray fetchCertificates(String url, int timeoutSec, boolean wifiOnly) throws Exception {
        AtomicReference<JSONArray> certificates = new AtomicReference<>();
        if (wifiOnly && SslContextHolder.boundNetwork == null) {
            throw new RuntimeException("wifi_only, but no wifi network available");
        }
        // The cast requires an https URL; an http URL throws ClassCastException here.
        HttpsURLConnection connection = wifiOnly ? (HttpsURLConnection) SslContextHolder.boundNetwork.openConnection(new URL(url)) : (HttpsURLConnection) new URL(url).openConnection();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new CertCollector(this, certificates)}, null);
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        // Thrown only if connect returned without error and still no chain was stored.
        Exception exception = new RuntimeException("General error");
        int i = 30000;
        // Example: timeoutSec 5 gives 5000 ms for connect and read, while 0 or a negative value
        // keeps 30000 ms.
        if (timeoutSec > 0) {
            i = timeoutSec * 1000;
        }
        int connectTimeout = i;
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(connectTimeout);
            connection.connect();
        } catch (Exception ex) {
            exception = ex;
        }
        // The AtomicReference carries the chain from the handshake callback back to this thread.
        JSONArray certArray = certificates.get();
        if (certArray != null) {
            return certArray;
        }
        throw exception;
    }

    /**
     * Plain GET returning the body text. Unlike httpRequest2, any non-null authz is sent, even an
     * empty one, and there is no assets or SSL-context handling.
     */
    public String httpFetch(String url, String authz, boolean wifiOnly) throws IOException {
        if ("zddbearer".equals(authz)) {
            authz = this.context.getSharedPreferences("zdd", Context.MODE_PRIVATE).getString("bearer", null);
        }
        logMessage("httpFetch: " + url);
        if (wifiOnly && SslContextHolder.boundNetwork == null) {
            throw new RuntimeException("wifi_only, but no wifi network available");
        }
        HttpURLConnection connection = wifiOnly ? (HttpURLConnection) SslContextHolder.boundNetwork.openConnection(new URL(url)) : (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        if (authz != null) {
            connection.setRequestProperty("Authorization", authz);
        }
        // Read allows 30 s and connect 10 s. setDefaultUseCaches also turns caching off as the
        // default for connections created later.
        connection.setReadTimeout(30000);
        connection.setConnectTimeout(10000);
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        // Tag 9111 differs from the 9112 used by the other requests, so this traffic is counted
        // separately.
        TrafficStats.setThreadStatsTag(9111);
        // getResponseCode sends the request; an error status still fails at getInputStream below.
        logMessage("status_code: " + connection.getResponseCode());
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        InputStream is = connection.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            while (true) {
                int length = is.read(buffer);
                if (length <= 0) {
                    break;
                }
                result.write(buffer, 0, length);
            }
            String respStr = new String(result.toByteArray());
            if (is != null) {
                is.close();
            }
            return respStr;
        } catch (Throwable th) {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
    }

    /**
     * Binds a UDP socket on port and closes it at once. It returns true only when the bind
     * succeeds but the socket sits on another port or reports unbound; for example, port 0 binds
     * an ephemeral port and returns true. A clean bind on the given port returns false, and so
     * does a failed bind, which is logged.
     */
    public boolean isUdpPortOpen(int port) {
        try {
            DatagramSocket ds = new DatagramSocket(port);
            try {
                return ds.getLocalPort() != port || !ds.isBound();
            } finally {
                ds.close();
            }
        } catch (Exception e) {
            ZLog.i(this.logTag, "localUdpPortOpen bind " + port + " failed");
            return false;
        }
    }

    /**
     * Same bind test over TCP: a clean bind on port returns false, port 0 returns true through its
     * ephemeral port, and a bind failure such as a port in use or out of range is logged and
     * returns false.
     */
    public boolean isTcpPortOpen(int port) {
        ServerSocket ss = null;
        try {
            ss = new ServerSocket(port);
            if (ss.getLocalPort() == port && ss.isBound()) {
                try {
                    ss.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
            try {
                ss.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } catch (Exception e) {
            ZLog.i(this.logTag, "localTcpPortOpen bind " + port + " failed");
            if (ss != null) {
                try {
                    ss.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            return false;
        } catch (Throwable th) {
            if (ss != null) {
                try {
                    ss.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            throw th;
        }
    }

    /**
     * Read by decodeString, where entries serve both as call arguments and as per-character step
     * offsets, so changing any entry alters every string decoded from the table.
     */
    public static final byte[] tableBytes = {34, -99, 71, 65, -11, 16, -1, 1, 1, 7, -12, -4, 11, -1, -2, 5, 3, 15, 3, 17, 2, -2, -1, -4, 0, 21, -9, 8, 1, -61, 61, 11, -2, 1, 0, 17, -48, 57, -3, -13, 16};

    /**
     * Used only masked with 6 as a first argument to decodeString.
     */
    public static final int tableKey = 95;

    /**
     * Builds a string of (b2*8)+8 characters. The first is b+97, and each next one is the previous
     * plus table[off]-2, with off starting at 34-(b3*15) and advancing one per character; for
     * example, b2 0 gives 8 characters. Every index read must lie inside the table, or
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private static String decodeString(byte b, byte b2, byte b3) {
        int length = (b2 * 8) + 8;
        byte[] table = tableBytes;
        int value = b + 97;
        int off = 33 - (b3 * 15);
        byte[] string = new byte[length];
        int j = -1;
        int last = length - 1;
        if (table == null) {
            value = off + last - 2;
            j = -1;
        }
        while (true) {
            off++;
            j++;
            string[j] = (byte) value;
            if (j == last) {
                // This constructor takes each byte as the low 8 bits of a char with a zero high
                // byte, ignoring any charset.
                return new String(string, 0);
            }
            value = (value + table[off]) - 2;
        }
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased at runtime, so the original throwable
        // propagates unchanged; the RuntimeException return type only lets callers write throw
        // rethrow(...) so the compiler sees the branch end.
        throw (T) thrown;
    }
}
