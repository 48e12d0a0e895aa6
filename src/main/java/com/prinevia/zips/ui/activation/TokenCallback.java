/*
 * Callback pair reporting either a token string or the exception that prevented it.
 */
package com.prinevia.zips.ui.activation;

public interface TokenCallback {
    void onTokenException(Exception e);
    void onTokenSuccess(String token);
}
