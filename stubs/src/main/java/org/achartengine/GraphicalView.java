// Stand-in for AChartEngine's GraphicalView: a view that draws its chart, pans it, and knows what was touched.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.AbstractChart;
import org.achartengine.model.SeriesSelection;

public class GraphicalView extends View {
    private final AbstractChart chart;
    private final Paint paint = new Paint();
    private float touchX = -1;
    private float touchY = -1;
    private float lastX;

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.reset();
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }

    /** Redraws the chart, from any thread. */
    public void repaint() {
        postInvalidate();
    }

    /** The series point under the last touch, or null. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        return chart.getSeriesAndPointForScreenCoordinate(touchX, touchY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                touchX = event.getX();
                touchY = event.getY();
                lastX = touchX;
                break;
            case MotionEvent.ACTION_MOVE:
                if (chart.pan(event.getX() - lastX)) {
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    invalidate();
                }
                lastX = event.getX();
                break;
            default:
                break;
        }
        super.onTouchEvent(event);
        // The whole gesture is kept, so moves arrive for panning.
        return true;
    }
}
