package com.prinevia.zips.ui.activation;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Gives each barcode the detector finds its own tracker, all reporting to one listener.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private final BarcodeTracker.BarcodeListener listener;

    BarcodeTrackerFactory(BarcodeTracker.BarcodeListener listener) {
        this.listener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeTracker(listener);
    }
}
