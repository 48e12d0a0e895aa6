package com.prinevia;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTPS server on 127.0.0.1 that stands for a console service in the tests. Its key is made by the JDK's
 * keytool and pinned in the app's PinnedCertStore, as the console pins its servers' keys.
 */
public final class PinnedHttpsServer {
    private PinnedHttpsServer() {
    }

    /** Starts the server on the port (0 for any free one) with the handler on the path. */
    public static HttpsServer start(File folder, int port, String path, HttpHandler handler) throws Exception {
        File keystore = new File(folder, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = keyStore(folder);
        byte[] key = store.getCertificate("server").getPublicKey().getEncoded();
        PinnedCertStore.getInstance().setPublicKeyHashes("127.0.0.1\n"
                + Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(key), Base64.NO_WRAP));

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(path, handler);
        server.start();
        return server;
    }

    /**
     * Trusts the certificate of the server started with the folder for every HTTPS connection, as a device
     * trusts a real server's, for a library that does not use the pinned store.
     */
    public static void trustEverywhere(File folder) throws Exception {
        KeyStore store = keyStore(folder);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", store.getCertificate("server"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** The server's key and certificate, as keytool made them in the folder. */
    private static KeyStore keyStore(File folder) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(folder, "server.p12"))) {
            store.load(in, "secret".toCharArray());
        }
        return store;
    }

    /** Answers the request with the body. */
    public static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
