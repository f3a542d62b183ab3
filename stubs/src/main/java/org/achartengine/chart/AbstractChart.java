// Stand-in for AChartEngine's AbstractChart: a chart that draws itself into a rectangle.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.SeriesSelection;

public abstract class AbstractChart {

    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    /** The point drawn under (x, y) at the last draw, or null. */
    public abstract SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y);

    /** Moves the visible range by dx pixels; false when this chart does not pan. */
    public boolean pan(float dx) {
        return false;
    }
}
