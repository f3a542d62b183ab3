// Stand-in for Google Play services vision's BarcodeDetector, reading QR codes with zxing core
// (QRCodeMultiReader, so both codes of a printed e-invoice are found). YUV frames are read through
// PlanarYUVLuminanceSource, bitmap frames through RGBLuminanceSource. QR_CODE is the only format
// it reads; asked for other formats only, it finds nothing. Each barcode's id follows its text, so
// the same code keeps its id from frame to frame.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

public final class BarcodeDetector extends Detector<Barcode> {
    private static final Map<DecodeHintType, Object> HINTS =
            Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    private final int formats;
    private final QRCodeMultiReader reader = new QRCodeMultiReader();

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        if (formats != 0 && (formats & Barcode.QR_CODE) == 0) {
            return found;
        }
        Result[] results;
        try {
            results = reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(luminance(frame))), HINTS);
        } catch (NotFoundException e) {
            return found;
        }
        for (Result result : results) {
            Barcode barcode = new Barcode();
            barcode.format = Barcode.QR_CODE;
            barcode.rawValue = result.getText();
            barcode.displayValue = result.getText();
            ResultPoint[] points = result.getResultPoints();
            barcode.cornerPoints = new Point[points.length];
            for (int i = 0; i < points.length; i++) {
                barcode.cornerPoints[i] = new Point(Math.round(points[i].getX()), Math.round(points[i].getY()));
            }
            int id = result.getText().hashCode();
            while (found.indexOfKey(id) >= 0) {
                id++;
            }
            found.put(id, barcode);
        }
        return found;
    }

    private static LuminanceSource luminance(Frame frame) {
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return new RGBLuminanceSource(width, height, pixels);
        }
        ByteBuffer buffer = frame.getGrayscaleImageData();
        byte[] data;
        if (buffer.hasArray() && buffer.arrayOffset() == 0) {
            data = buffer.array();
        } else {
            ByteBuffer copy = buffer.duplicate();
            copy.clear();
            data = new byte[copy.remaining()];
            copy.get(data);
        }
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        /** A mask of Barcode format constants; 0 (the default) means every format. */
        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
