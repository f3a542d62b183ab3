/*
 * Draws a green rectangle around the latest bounding box of one tracked barcode, scaled from
 * preview-frame coordinates onto the overlay; its tracker feeds it new positions, and the overlay
 * calls draw.
 */
package valneria.helper.scanner;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.vision.barcode.Barcode;

import valneria.helper.scanner.camera.GraphicOverlay;

/**
 * Outlines one detected barcode on the overlay.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private final Paint paint = new Paint();
    /**
     * Written from the detector's callbacks and read in draw on the UI thread, hence volatile;
     * null until the first update, and draw copies it to a local so the check and the use see one
     * value.
     */
    private volatile Barcode barcode;

    public BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
    }

    public void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Barcode current = barcode;
        if (current == null) return;
        Rect box = current.getBoundingBox();
        canvas.drawRect(translateX(box.left), translateY(box.top), translateX(box.right), translateY(box.bottom), paint);
    }
}
