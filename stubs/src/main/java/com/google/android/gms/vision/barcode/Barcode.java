// Stand-in for Google Play services vision's Barcode: one barcode found in a frame.
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode {
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    /** The value as shown to the user; for a QR code the same text as rawValue. */
    public String displayValue;
    /** The barcode's corners (for a QR code, its finder patterns) in frame coordinates. */
    public Point[] cornerPoints = new Point[0];

    /** The smallest rectangle holding the corner points. */
    public Rect getBoundingBox() {
        if (cornerPoints.length == 0) {
            return new Rect();
        }
        Rect box = new Rect(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point point : cornerPoints) {
            box.left = Math.min(box.left, point.x);
            box.top = Math.min(box.top, point.y);
            box.right = Math.max(box.right, point.x);
            box.bottom = Math.max(box.bottom, point.y);
        }
        return box;
    }
}
