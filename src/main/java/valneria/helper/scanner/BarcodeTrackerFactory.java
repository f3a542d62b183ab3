/*
 * Called by the detector's MultiProcessor for each newly tracked barcode; every tracker shares the
 * one overlay and callback but draws with its own BarcodeGraphic, so several barcodes can be
 * outlined at once.
 */
package valneria.helper.scanner;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import valneria.helper.scanner.BarcodeGraphicTracker.BarcodeCallback;
import valneria.helper.scanner.camera.GraphicOverlay;

/**
 * Gives each barcode the detector finds its own tracker and outline.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final BarcodeCallback callback;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> overlay, BarcodeCallback callback) {
        this.overlay = overlay;
        this.callback = callback;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // A fresh graphic per call keeps the outlines of different barcodes apart.
        return new BarcodeGraphicTracker(overlay, new BarcodeGraphic(overlay), callback);
    }
}
