/*
 * Holds one locator HTTP reply: its status code, the raw body text and the fields parsed from the
 * JSON body. LocatorManager creates it with the status code, calls readResponse to read and parse
 * the body, and then sets the email address. Every string field starts empty and the method list
 * starts empty, so getters return "" or a default before or after a failed parse.
 */
package com.prinevia.zips.locator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocatorResponse {
    private int code;
    private String rawBody;
    private String email;
    private String emailDomain;
    private String tenantId;
    private String acceptor;
    private List<LocatorAuthMethod> authMethods;
    private JSONObject json;

    /**
     * code is first zeroed and then overwritten with the argument, so the final value is always
     * the passed-in code, which is -1 for a failed connection.
     */
    LocatorResponse(int code) {
        this.code           = 0;
        this.rawBody        = "";
        this.email          = "";
        this.emailDomain    = "";
        this.tenantId       = "";
        this.acceptor       = "";
        this.authMethods    = new ArrayList<>();
        this.code = code;
    }

    /**
     * Returns "" when the object is null, the key is absent or the lookup throws, so callers
     * always get a non-null string.
     */
    private String getJsonString(JSONObject json, String key) {
        try {
            return json != null && json.has(key) ? json.getString(key) : "";
        } catch (JSONException e) {
            // falls through to the empty default
        }

        return "";
    }

    public String getAcceptor() {
        return acceptor;
    }

    void setEmail(String email) {
        this.email  = email;
    }

    void readResponse(HttpsURLConnection conn) {
        BufferedReader reader = null;

        try {
            // When an error stream exists, the error body is read instead of the normal body, so
            // error replies are parsed the same way.
            if (conn.getErrorStream() != null) {
                reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8));
            } else {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            }

            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators. This does not affect JSON parsing, but
                // newlines inside the body are lost.
                this.rawBody += line;
            }

            // Any read exception skips parsing, which leaves all fields at their empty defaults
            // while the code stays set.
            this.parseResponse(this.rawBody);
        } catch (Exception e) {
            // a failed read leaves the response unparsed
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    public String getEmail() {
        return email;
    }

    protected void parseResponse(String rawBody) {
        this.rawBody = rawBody;

        // Clearing first means a second parse replaces the method list rather than adding to it.
        authMethods.clear();
        if (rawBody != null) {

            try {
                this.json           = new JSONObject(rawBody);

                this.emailDomain    = getJsonString(this.json, "emailDomain");
                this.tenantId       = getJsonString(this.json, "tenantId");
                this.acceptor       = getJsonString(this.json, "acceptor");

                // Parse the auth methods
                JSONArray methods = this.json.getJSONArray("authMethods");
                for (int i = 0; i < methods.length(); i++) {
                    JSONObject m = methods.getJSONObject(i);
                    // A missing authType or name throws and ends the loop. Methods added before
                    // that point stay in the list.
                    LocatorAuthMethod method = new LocatorAuthMethod(m.getString("authType"), m.getString("name"));

                    method.putAttribute("name", this.getJsonString(m, "name"));
                    method.putAttribute("id", this.getJsonString(m, "id"));
                    method.putAttribute("basePath", this.getJsonString(m, "basePath"));
                    method.putAttribute("clientId", this.getJsonString(m, "clientId"));
                    method.putAttribute("clientSecret", this.getJsonString(m, "clientSecret"));

                    authMethods.add(method);
                }
            } catch (JSONException e) {
                // A null rawBody marks a body that did not parse as JSON, unlike the empty string
                // used for a body that was never read.
                this.rawBody = null;
            }
        }
    }

    public LocatorAuthMethod getDefaultAuthMethod() {
        // The fallback is a USER_PASS method with an empty name and no attributes. It is used only
        // when parsing produced no methods.
        LocatorAuthMethod method = new LocatorAuthMethod("USER_PASS", "");
        if (authMethods.size() > 0) {
            return authMethods.get(0);
        }

        return method;
    }

    public int getCode() {
        return code;
    }

    public String getTenantId() {
        return tenantId;
    }

    public boolean isSuccess() {
        // Only an exact 200 counts as success, so -1, other 2xx codes and redirects all return
        // false.
        return code == 200;
    }

    @Override
    public String toString() {
        String result = "LocatorResponse: code=" + this.getCode() +
                " email=" + this.email +
                " tenant=" + this.tenantId +
                " authMethod= " + ((this.authMethods.size() > 0) ? this.authMethods.get(0).toString() : "");
        return result;
    }
}
