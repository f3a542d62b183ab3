/*
 * Links one tracked barcode to the app and the screen: the callback hears of it once, when the
 * detector first sees it, while its outline is added to the overlay on each update and removed
 * when the barcode goes missing or tracking ends.
 */
package valneria.helper.scanner;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import valneria.helper.scanner.camera.GraphicOverlay;

/**
 * Follows one barcode: reports it to the callback when first seen and keeps its outline on the
 * overlay while it stays in view.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final BarcodeGraphic graphic;
    private final BarcodeCallback callback;

    public interface BarcodeCallback {
        void onBarcodeDetected(Barcode barcode);
    }

    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, BarcodeCallback callback) {
        this.overlay = overlay;
        this.graphic = graphic;
        this.callback = callback;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        callback.onBarcodeDetected(item);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        // Added again on every update so the outline returns after onMissing; the overlay keeps a
        // set, so repeated adds leave one entry.
        overlay.add(graphic);
        graphic.updateItem(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        overlay.remove(graphic);
    }

    @Override
    public void onDone() {
        overlay.remove(graphic);
    }
}
