/*
 * Checks that the barcode capture activity, running on Robolectric's shadow camera, decodes a QR
 * code drawn into one preview frame and finishes with the decoded text as its result. The test
 * registers a back-facing camera, starts the activity and calls its surface callbacks so the
 * camera source starts previewing. It then builds a grey-scale NV21 frame holding the code and
 * pushes it through the preview callback.
 */
package valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import valneria.viewcontroller.BarcodeCaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureTest {

    @Test
    public void aQrCodeInThePreviewIsReturnedAsContent() throws Exception {
        // Camera info for a back-facing camera at index 0 is registered with the shadow camera
        // before the activity is built.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().visible().get();
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        // Robolectric's fake surface holder does not report a created surface by itself, so every
        // registered callback is called by hand before the preview is checked.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Both fields are private, so reflection reads the activity's camera source and then the
        // camera it opened.
        Object cameraSource = ReflectionHelpers.getField(activity, "cameraSource");
        Camera camera = ReflectionHelpers.getField(cameraSource, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        Camera.Size size = camera.getParameters().getPreviewSize();
        String content = "AB12345678115121700000064";
        // The code is square and as large as the shorter preview side so it fits the frame; with a
        // 640x480 preview it is 480x480 and sits in the top-left corner.
        BitMatrix qr = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, Math.min(size.width, size.height), Math.min(size.width, size.height));
        // NV21 is a full-size luminance plane followed by chroma at a quarter of that size,
        // width*height*3/2 bytes; 640x480 gives 460800. Filling with 128 leaves the chroma
        // neutral, so the frame has no colour.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luminance plane is written: dark modules become 0, and every other
                // pixel, including those outside the code, becomes 255.
                nv21[y * size.width + x] = (byte) (x < qr.getWidth() && y < qr.getHeight() && qr.get(x, y) ? 0 : 255);
            }
        }
        // The assertions that follow expect the activity to be finishing as soon as this call
        // returns, with RESULT_OK and the text under "content".
        shadowOf(camera).invokePreviewCallback(nv21);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(content, shadowOf(activity).getResultIntent().getStringExtra("content"));
    }
}
