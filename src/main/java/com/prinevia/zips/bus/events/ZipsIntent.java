/*
 * Wraps an Intent the app received and answers three questions about it: which page it asks for,
 * whether it carries an activation link per ZipsLinkParser, and whether the intune_activation
 * extra is set to true.
 */
package com.prinevia.zips.bus.events;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.zips.ui.util.ZipsLinkParser;

/**
 * Wraps an intent received by the app.
 */
public class ZipsIntent {

    private Intent intent;

    public ZipsIntent(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    public SetUiEvent getUiEvent() {
        // Only SITE_INSIGHT is recognized. The SET_UI_EVENT extra must equal
        // SetUiEvent.SITE_INSIGHT.toString(); any other value, or a missing extra, gives null.
        if(intent.hasExtra("SET_UI_EVENT") && TextUtils.equals(intent.getStringExtra("SET_UI_EVENT"), SetUiEvent.SITE_INSIGHT.toString())) {
            return SetUiEvent.SITE_INSIGHT;
        }
        return null;
    }

    public Uri getData() {
        return intent.getData();
    }

    public boolean isActivationIntent() {
        return new ZipsLinkParser(intent).isActivationUri();
    }

    /**
     * Unlike getUiEvent, this returns false for a null intent instead of failing, and toString
     * depends on that.
     */
    public boolean isInTuneActivation() {
        return intent != null && intent.hasExtra("intune_activation") && intent.getBooleanExtra("intune_activation", false);
    }

    @Override
    public String toString() {
        return "ZipsIntent: isInTuneActivation=" + isInTuneActivation();
    }
}
