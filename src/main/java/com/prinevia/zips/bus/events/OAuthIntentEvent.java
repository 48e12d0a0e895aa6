/*
 * Event wrapping an Intent delivered for the OAuth flow. The Intent's data Uri is read once at
 * construction and kept alongside it, so getUri keeps that value even if the intent changes later.
 * A null intent fails in the constructor.
 */
package com.prinevia.zips.bus.events;

import android.content.Intent;
import android.net.Uri;

/**
 * Carries an intent received for the OAuth flow.
 */
public class OAuthIntentEvent {
    private Intent intent;
    private Uri uri;

    private OAuthIntentEvent(Intent intent) {
        this.uri = intent.getData();
        this.intent = intent;
    }

    public static OAuthIntentEvent create(Intent intent) {
        return new OAuthIntentEvent(intent);
    }

    public Intent getIntent() {
        return intent;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "OAuthIntentEvent: " + this.intent;
    }
}
