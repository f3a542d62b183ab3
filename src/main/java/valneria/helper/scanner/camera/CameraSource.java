/*
 * Opens a camera of the chosen facing, picks the supported preview size and frame-rate range
 * closest to those requested, and hands every preview frame to the detector. The Builder fixes
 * these choices before start; stop frees the camera so a later start reopens it, and release also
 * frees the detector. getPreviewSize reports the size the last start settled on.
 */
package valneria.helper.scanner.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera preview and hands each preview frame (NV21) to the detector.
 */
public class CameraSource {
    private final Detector<?> detector;
    /**
     * Defaults: back camera, 1024x768 preview, 30 fps; a null focus or flash mode leaves the
     * camera's own setting.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;
    private Camera camera;
    private Camera.Size previewSize;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public Builder setFacing(int facing) {
            // Setters write straight into the source being built, and build returns that same
            // instance.
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    /**
     * Opens the camera of the requested facing and starts its preview on the holder.
     */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) return this;
        camera = openCamera();
        Camera.Parameters parameters = camera.getParameters();
        previewSize = closestSize(parameters.getSupportedPreviewSizes());
        if (previewSize != null) parameters.setPreviewSize(previewSize.width, previewSize.height);
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        parameters.setPreviewFormat(ImageFormat.NV21);
        // A mode is set only when the camera lists it as supported; otherwise the camera keeps its
        // default.
        if (focusMode != null && parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (flashMode != null && parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);
        // Read back from the camera so frames are described with the size it now reports, not only
        // the one asked for.
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // Frames are wrapped without copying and labelled with the preview size; nothing
                // is sent before a size is known.
                if (data == null || previewSize == null) return;
                detector.receiveFrame(new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height, ImageFormat.NV21)
                        .build());
            }
        });
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        return this;
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            // The callback is cleared before release so no frame reaches the detector after the
            // camera is freed; camera is set to null so start can open it again.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    private Camera openCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return Camera.open(i);
        }
        throw new IOException("No camera facing " + facing);
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes == null) return null;
        for (Camera.Size size : sizes) {
            // Distance is the sum of the width and height differences, and strict less-than keeps
            // the earlier of equal ones. For 1024x768, 1280x720 scores 256+48=304 and 800x600
            // scores 224+168=392, so 1280x720 wins.
            if (best == null || Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight)
                    < Math.abs(best.width - requestedWidth) + Math.abs(best.height - requestedHeight)) {
                best = size;
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        // Ranges are in thousandths of a frame per second, so 30 fps becomes 30000; a range scores
        // the distance of both ends from it, so [30000,30000] scores 0 and beats [15000,30000] at
        // 15000.
        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = null;
        if (ranges == null) return null;
        for (int[] range : ranges) {
            if (best == null || Math.abs(wanted - range[0]) + Math.abs(wanted - range[1])
                    < Math.abs(wanted - best[0]) + Math.abs(wanted - best[1])) {
                best = range;
            }
        }
        return best;
    }
}
