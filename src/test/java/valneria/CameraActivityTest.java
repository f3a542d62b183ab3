/*
 * Checks the crop screen of CameraActivity with Robolectric's native graphics, so bitmaps are
 * really encoded, decoded and read pixel by pixel. One test writes a 300x400 red PNG into a
 * temporary folder and passes its path and an output path as extras. It then presses OK and checks
 * the saved crop's width and colour. The other passes a path with no file behind it and expects
 * the activity to have finished, cancelled, by the end of setup.
 */
package valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.lib.valneria.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import valneria.utils.CameraActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {
    /**
     * TemporaryFolder gives each test its own directory and deletes it afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cropsTheImageToTheOutputPath() throws Exception {
        File source = folder.newFile("photo.png");
        File out = new File(folder.getRoot(), "photo_catch.png");
        // The source is filled with one colour, so any pixel of the crop, such as (1, 1), must be
        // red whatever region was cut.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream stream = new FileOutputStream(source)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        Intent intent = new Intent().putExtra("image_path", source.getPath()).putExtra("crop_catch_path", out.getPath());
        // visible() attaches the window so the views are laid out and have widths; the width
        // assertion divides by the image view's width.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().visible().get();
        activity.findViewById(R.id.btnOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        Bitmap cropped = BitmapFactory.decodeFile(out.getPath());
        View frame = activity.findViewById(R.id.theView);
        View image = activity.findViewById(R.id.imgView);
        // The image view shows the bitmap, which is as wide as the screen, scaled down to its own width.
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // With a frame 800 wide, a screen 1080 wide and an image view 900 wide, the expected crop
        // width is 800 * 1080 / 900 = 960. Any fraction is cut off by the cast, which comes after
        // the float arithmetic.
        assertEquals((int) (frame.getWidth() * (float) screenWidth / image.getWidth()), cropped.getWidth());
        assertEquals(Color.RED, cropped.getPixel(1, 1));
    }

    @Test
    public void missingPictureClosesWithoutResult() {
        // Neither path points to a file.
        Intent intent = new Intent().putExtra("image_path", "/nowhere.png").putExtra("crop_catch_path", "/nowhere_catch.png");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // Finishing is checked directly after setup, so the activity must give up on the missing
        // picture while it is being created.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
