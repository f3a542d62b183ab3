package valneria.helper.scanner.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view drawn over the camera preview that holds the graphics of the items being tracked.
 * Graphics are added and removed from the detector's thread, so the set is guarded.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    private final Set<T> graphics = new HashSet<>();
    private float widthScale = 1.0f;
    private float heightScale = 1.0f;

    /**
     * One item drawn on the overlay, in preview-frame coordinates that the overlay scales.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            return x * overlay.widthScale;
        }

        public float translateY(float y) {
            return y * overlay.heightScale;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Tells the overlay the size of the camera frames, so graphics map onto the view.
     */
    public void setPreviewSize(int previewWidth, int previewHeight) {
        if (previewWidth > 0 && previewHeight > 0 && getWidth() > 0) {
            widthScale = (float) getWidth() / previewWidth;
            heightScale = (float) getHeight() / previewHeight;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (T graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
