/*
 * Splits a dot-separated token into header, payload and signature, then Base64-decodes the payload
 * as text or JSON.
 */
package com.prinevia.config;

import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.zlog.ZLog;

import org.json.JSONObject;

public class JwtHelper {
    private String[] parts = null;

	private static void log(String msg){
        ZLog.i("JWTHelper: "+msg);
    }

    public boolean parseToken(String token){
        parts = token.split("\\.");

        // a token consists of header, payload and signature
        if (parts.length != 3) {
            // Clearing parts after a bad split makes both getters return null.
            parts = null;
            return false;
        }

        return true;
    }

    public String getPayload(){
        String result = null;

        if (parts != null && parts.length == 3) {
            // Flag 0 is Base64.DEFAULT, and the bytes become a String using the platform default
            // charset.
            result = new String(Base64.decode(parts[1], 0));
        }

        return result;
    }

    public JSONObject getPayloadJson(){
        JSONObject result = null;

        if (!TextUtils.isEmpty(this.getPayload())) {
            try {
                // The payload is decoded a second time here, and any parse failure yields null.
                result = new JSONObject(this.getPayload());
            } catch (Exception jse) {
                log("Exception: " + jse);
                result = null;
            }
        }
        return result;
    }
}
