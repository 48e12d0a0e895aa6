package com.prinevia.zdetection.internal;

import android.content.Context;

/**
 * Gives the rule engine the auth token of the current cloud session (stored by the login
 * response).
 */
class AuthTokenProvider {

    private static final AuthTokenProvider instance = new AuthTokenProvider();

    static AuthTokenProvider getInstance() {
        return instance;
    }

    String getToken(Context context) {
        return DetectionManager.getInstance().getAuthToken(context);
    }
}
