/*
 * Static holders for the default SSLContext, loaded at class load, and a Network; both are public
 * and mutable.
 */
package com.prinevia.zdd;

import android.net.Network;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class SslContextHolder {
    public static SSLContext defaultContext;
    public static Network boundNetwork;

    static {
        try {
            defaultContext = SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            // On failure defaultContext stays null.
            e.printStackTrace();
        }
    }

}
