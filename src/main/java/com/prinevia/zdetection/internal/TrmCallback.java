package com.prinevia.zdetection.internal;

/**
 * Told after a threat response matrix (TRM) update has been applied; the argument says whether the
 * TRM was the bundled one.
 */
public interface TrmCallback {

    void onUpdate(boolean bundledTrm);
}
