package valneria.viewcontroller;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lib.valneria.R;

import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.scanner.BarcodeGraphic;
import valneria.helper.scanner.BarcodeGraphicTracker.BarcodeCallback;
import valneria.helper.scanner.BarcodeTrackerFactory;
import valneria.helper.scanner.camera.CameraSource;
import valneria.helper.scanner.camera.CameraSourcePreview;
import valneria.helper.scanner.camera.GraphicOverlay;

import java.io.IOException;

/**
 * Scans barcodes with the rear camera and returns the content of the first usable one.
 */
public final class BarcodeCaptureActivity extends android.support.v7.app.AppCompatActivity implements BarcodeCallback {

    /**
     * Built only after the layout has been measured. It stays null before that and after a failed
     * start.
     */
    private CameraSource cameraSource;
    private CameraSourcePreview preview;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private GestureDetector gestureDetector;
    /**
     * Set once the first barcode is accepted, so later detections do not call setResult or finish
     * again.
     */
    private boolean resultSent = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.barcode_capture);

        /**
         * google analytics
         */
        AnalyticsTracker.trackScreen(this, "掃描發票頁面");

        View topLayout = findViewById(R.id.topLayout);

        preview = (CameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphicOverlay);

        resultSent = false;
        setupCamera(topLayout);


        gestureDetector = new GestureDetector(this, new GestureListener());

    }

    /**
     * Touch event.
     *
     * @param e MotionEvent
     * @return boolean
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The event goes to the gesture detector first, and the default handling runs only when
        // the detector does not consume it.
        boolean b = gestureDetector.onTouchEvent(e);

        if (b) {
            return b;
        } else {
            return super.onTouchEvent(e);
        }
    }

    @SuppressLint("InlinedApi")
    private void setupCamera(final View topLayout) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        final BarcodeDetector detector = new BarcodeDetector.Builder(context).setBarcodeFormats(256).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, this);
        detector.setProcessor(new MultiProcessor.Builder(barcodeFactory).build());

        // A detector that is not operational does not stop setup. The camera is still built, and
        // the problem is reported only by a toast, analytics events and logs.
        if (!detector.isOperational()) {
            Log.w("Barcode-reader", "Detector dependencies are not yet available.");

            // Check for low storage, which is reported separately.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // With a null receiver nothing is registered and only the current sticky broadcast
            // comes back, so a non-null result means the low-storage state is active.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            Toast.makeText(this, R.string.error_scan_engine_fail, Toast.LENGTH_LONG).show();
            AnalyticsTracker.trackGeneral(this, "記一筆-掃描發票-載入Google Vision失敗");
            if (hasLowStorage) {
                AnalyticsTracker.trackGeneral(this, "記一筆-掃描發票-載入Google Vision失敗-儲存空間過少");
                Log.w("Barcode-reader", getString(R.string.low_storage_error));
            }
        }

        // Creates and starts the camera once the layout has been measured.
        topLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the camera is built only once, because this callback fires on
                // every layout pass. removeOnGlobalLayoutListener exists only from API 16, so
                // older versions use the deprecated name.
                if (Build.VERSION.SDK_INT < 16) {
                    topLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    topLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // The measured size of the top layout is known only after layout, so the preview
                // size can be requested only here and not in onCreate.
                CameraSource.Builder builder = new CameraSource.Builder(BarcodeCaptureActivity.this, detector)
                        .setFacing(0)
                        .setRequestedPreviewSize(topLayout.getMeasuredWidth(), topLayout.getMeasuredHeight())
                        .setRequestedFps(30.0f)
                        .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

                cameraSource = builder.setFlashMode(Camera.Parameters.FLASH_MODE_OFF).build();

                startCameraSource();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraSource != null) {
            startCameraSource();
        }
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
    }

    /**
     * Starts the camera source, if it exists.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // The error dialog does not end the flow, and the camera start below runs whatever the
        // result code is.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);
            dlg.show();
        }

        // If the start fails, the source is released and cleared, so the released instance is not
        // handed to the preview again.
        if (cameraSource != null) {
            try {
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e("Barcode-reader", "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Handles a tap at the given position. Taps are not used.
     *
     * @param rawX - the raw position of the tap
     * @param rawY - the raw position of the tap.
     * @return always false
     */
    private boolean onTapAt(float rawX, float rawY) {
        return false;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Single tap detect.
         *
         * @param e MotionEvent
         * @return boolean
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // onTapAt always returns false, so the result is always the superclass's.
            return onTapAt(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    /**
     * 條碼掃描到時呼叫。接回去拿Content
     *
     * @param barcode detected barcode
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {

        Log.e("onBarcodeDetected", "format : " + barcode.format);
        Log.e("onBarcodeDetected", barcode.rawValue);
        Log.e("onBarcodeDetected", barcode.displayValue);


        handleBarcode(barcode);
    }

    /**
     * Detect barcode.
     *
     * @param barcode barcode
     */
    public void handleBarcode(Barcode barcode) {

        // Content is accepted only when it has at least 3 characters and its first three contain
        // no "**". Other content is ignored and scanning goes on. resultSent lets only the first
        // accepted barcode set the result, because more detections may arrive before the activity
        // is torn down.
        if(barcode.displayValue.length() >= 3 && !barcode.displayValue.substring(0, 3).contains("**") && !resultSent) {
            String content = barcode.displayValue;
            final Intent data = new Intent();
            String key = "content";
            data.putExtra(key, content);
            setResult(RESULT_OK, data);
            finish();
            resultSent = true;
        }
    }
}
