/*
 * Picasso transformation that crops a bitmap to a centred circle on a transparent square whose
 * side is the source's shorter edge, then recycles the source.
 */
package valneria.helper.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int size = 0;

        // The shorter side sets the size; a 200x100 source gives 100.
        if (width > height) {
            size = height;
        } else {
            size = width;
        }

        // The output is a size-by-size square holding the circle, cropped from the centre of
        // the source.
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0f, 0f, size, size);
        // Corner radius of half the side turns the rounded rectangle into a full circle.
        canvas.drawRoundRect(rectF, size / 2, size / 2, paint);
        // SRC_IN keeps source pixels only where the circle was drawn, leaving the corners
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Negative offsets centre the crop: for 200x100, x is (100-200)/2 = -50, so the middle 100
        // columns show.
        canvas.drawBitmap(source, (size - width) / 2f, (size - height) / 2f, paint);
        // The source is recycled here because a different bitmap is returned.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso includes this string in its cache key for the transformed image.
        return "Circle";
    }

}
