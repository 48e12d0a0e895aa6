package com.prinevia.zdetection.api.v1;

import android.net.Uri;

/**
 * Told when a threat is mitigated; the uri is the threat's row in the provider.
 */
public interface ThreatMitigationCallback {

    void onThreatMitigation(Uri uri, Threat threat);
}
