package com.prinevia.zips.ui.activation;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode seen by the detector and reports it to the listener when it first appears.
 */
class BarcodeTracker extends Tracker<Barcode> {

    interface BarcodeListener {
        void onBarcodeDetected(Barcode barcode);
    }

    private final BarcodeListener listener;

    BarcodeTracker(BarcodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNewItem(int id, Barcode barcode) {
        listener.onBarcodeDetected(barcode);
    }
}
