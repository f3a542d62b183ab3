// Stand-in for WaveLoadingView (me.itangqi): a shape filled to its progress level under a wavy
// surface, with a top and a bottom title.
package me.itangqi.waveloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class WaveLoadingView extends View {

    /**
     * Only circle and square here; the library also offers triangle and rectangle shapes.
     */
    public enum ShapeType { CIRCLE, SQUARE }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ShapeType shapeType = ShapeType.CIRCLE;
    private int progress;
    private int amplitudeRatio = 50;
    private int waveColor = Color.rgb(33, 150, 243);
    private float borderWidth;
    private int borderColor = Color.rgb(33, 150, 243);
    private String topTitle;
    private int topTitleColor = Color.WHITE;
    private float topTitleSize = 18;
    private String bottomTitle;
    private int bottomTitleColor = Color.WHITE;
    private float bottomTitleSize = 18;

    public WaveLoadingView(Context context) {
        super(context);
    }

    /**
     * Only View receives attrs; unlike the library, no XML attribute sets the progress, colours or
     * titles here.
     */
    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaveLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    /** The fill level, 0 (empty) to 100 (full). */
    public void setProgressValue(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /** The wave height, in thousandths of the view height. */
    public void setAmplitudeRatio(int amplitudeRatio) {
        this.amplitudeRatio = Math.max(0, amplitudeRatio);
        invalidate();
    }

    public void setWaveColor(int color) {
        waveColor = color;
        invalidate();
    }

    /** In pixels. */
    public void setBorderWidth(float width) {
        borderWidth = width;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setTopTitle(String title) {
        topTitle = title;
        invalidate();
    }

    public void setTopTitleColor(int color) {
        topTitleColor = color;
        invalidate();
    }

    /** In sp. */
    public void setTopTitleSize(float size) {
        topTitleSize = size;
        invalidate();
    }

    public void setBottomTitle(String title) {
        bottomTitle = title;
        invalidate();
    }

    public void setBottomTitleColor(int color) {
        bottomTitleColor = color;
        invalidate();
    }

    /** In sp. */
    public void setBottomTitleSize(float size) {
        bottomTitleSize = size;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        Path shape = new Path();
        if (shapeType == ShapeType.CIRCLE) {
            shape.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f - borderWidth / 2,
                    Path.Direction.CW);
        } else {
            float inset = borderWidth / 2;
            shape.addRect(inset, inset, width - inset, height - inset, Path.Direction.CW);
        }

        // The wave stands still and changes only on a redraw; the library's wave keeps moving
        // through its own animation.
        if (progress > 0) {
            // One period of a sine wave across the width, its mid-line at the fill level.
            float level = height * (1 - progress / 100f);
            float amplitude = height * amplitudeRatio / 1000f;
            Path water = new Path();
            water.moveTo(0, height);
            for (int x = 0; x <= width; x++) {
                water.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * x / width));
            }
            water.lineTo(width, height);
            water.close();
            canvas.save();
            canvas.clipPath(shape);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(waveColor);
            canvas.drawPath(water, paint);
            canvas.restore();
        }

        if (borderWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            canvas.drawPath(shape, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        drawTitle(canvas, topTitle, topTitleColor, topTitleSize, height * 0.3f);
        drawTitle(canvas, bottomTitle, bottomTitleColor, bottomTitleSize, height * 0.75f);
    }

    private void drawTitle(Canvas canvas, String title, int color, float sizeSp, float baseline) {
        if (title == null || title.isEmpty()) {
            return;
        }
        paint.setColor(color);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                getResources().getDisplayMetrics()));
        canvas.drawText(title, getWidth() / 2f, baseline, paint);
    }
}
