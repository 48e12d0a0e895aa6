package com.prinevia.zdetection.api.v1;

import android.net.Uri;

/**
 * Told of each new threat; the uri is the threat's row in the provider, when it was stored.
 */
public interface ThreatCallback {

    void onThreat(Uri uri, Threat threat);
}
