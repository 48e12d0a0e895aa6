/*
 * Defers a call to Threat.applyMitigated with a fixed URI, so that the update runs on whichever
 * thread executes this runnable.
 */
package com.prinevia.zdetection.db.model;

import android.net.Uri;

/**
 * Runnable to applyMitigated
 */
class MitigateRunnable implements Runnable {

    private final Threat threat;
    private final Uri uri;

    public MitigateRunnable(Threat threat, Uri uri){
        this.threat = threat;
        this.uri = uri;
    }

    @Override
    public void run() {
        threat.applyMitigated(uri);
    }

}
