package com.microsoft.aad.adal;

/**
 * Stand-in for the ADAL token request callback.
 */
public interface AuthenticationCallback<T> {
    void onSuccess(T result);

    void onError(Exception exc);
}
