// Stand-in for Google Play services vision's Frame: one camera image for a Detector, given either
// as YUV image data (NV16, NV21 or YV12, whose first width*height bytes are the grey levels) or as
// a Bitmap.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class Frame {
    private final ByteBuffer imageData;
    private final Bitmap bitmap;
    private final Metadata metadata;

    private Frame(ByteBuffer imageData, Bitmap bitmap, Metadata metadata) {
        this.imageData = imageData;
        this.bitmap = bitmap;
        this.metadata = metadata;
    }

    /** The image data the frame was built with, or null for a bitmap frame. */
    public ByteBuffer getGrayscaleImageData() {
        return imageData;
    }

    /** The bitmap the frame was built with, or null for an image-data frame. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {
        private final int width;
        private final int height;

        Metadata(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class Builder {
        private ByteBuffer imageData;
        private Bitmap bitmap;
        private Metadata metadata;

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (format != ImageFormat.NV16 && format != ImageFormat.NV21 && format != ImageFormat.YV12) {
                throw new IllegalArgumentException("Unsupported image format: " + format);
            }
            if (data == null || data.capacity() < width * height) {
                throw new IllegalArgumentException("Image data is smaller than " + width + "x" + height);
            }
            imageData = data;
            bitmap = null;
            metadata = new Metadata(width, height);
            return this;
        }

        public Builder setBitmap(Bitmap image) {
            bitmap = image;
            imageData = null;
            metadata = new Metadata(image.getWidth(), image.getHeight());
            return this;
        }

        public Frame build() {
            if (metadata == null) {
                throw new IllegalStateException("Missing image data or bitmap");
            }
            return new Frame(imageData, bitmap, metadata);
        }
    }
}
