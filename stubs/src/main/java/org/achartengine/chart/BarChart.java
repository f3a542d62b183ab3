// Stand-in for AChartEngine's BarChart: upright bars over an x range that pans, with text and y labels.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Only DEFAULT exists here, whereas AChartEngine's BarChart also has STACKED, which piles the bars
 * of several series onto each other.
 */
public class BarChart extends AbstractChart {

    /** DEFAULT: the bars of several series stand side by side at each x. */
    public enum Type { DEFAULT }

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Type type;
    // Geometry of the last draw, for hit testing and panning.
    private final List<RectF> barRects = new ArrayList<>();
    private final List<Integer> barPoints = new ArrayList<>();
    private double pixelsPerUnit;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        this.dataset = dataset;
        this.renderer = renderer;
        this.type = type;
    }

    /**
     * Only the background, grid, y labels, bars, text labels and axes are drawn; AChartEngine's XY
     * charts also draw a legend, a chart title and axis titles when the renderer asks for them.
     */
    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        barRects.clear();
        barPoints.clear();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }

        double xMin = bound(renderer.getXAxisMin(), true, true);
        double xMax = bound(renderer.getXAxisMax(), true, false);
        double yMin = bound(renderer.getYAxisMin(), false, true);
        double yMax = bound(renderer.getYAxisMax(), false, false);
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
        int yLabelCount = renderer.getYLabels();
        double step = yLabelCount > 0 ? niceStep((yMax - yMin) / yLabelCount) : 0;
        if (step > 0 && Double.isNaN(renderer.getYAxisMax())) {
            yMax = Math.ceil(yMax / step) * step;
        }

        float textSize = renderer.getLabelsTextSize();
        paint.setTextSize(textSize);
        float labelWidth = 0;
        for (double v = yMin; step > 0 && v <= yMax + step / 2; v += step) {
            labelWidth = Math.max(labelWidth, paint.measureText(format(v)));
        }
        float left = x + labelWidth + textSize;
        float right = x + width - textSize / 2;
        float top = y + textSize;
        float bottom = y + height - textSize * 2;
        if (right <= left || bottom <= top) {
            return;
        }
        pixelsPerUnit = (right - left) / (xMax - xMin);
        double yScale = (bottom - top) / (yMax - yMin);

        // Horizontal grid lines and the y labels, one per step.
        paint.setTextAlign(renderer.getYLabelsAlign());
        float labelX = renderer.getYLabelsAlign() == Paint.Align.LEFT ? x
                : renderer.getYLabelsAlign() == Paint.Align.RIGHT ? left - textSize / 2 : (x + left) / 2;
        for (double v = yMin; step > 0 && v <= yMax + step / 2; v += step) {
            float lineY = (float) (bottom - (v - yMin) * yScale);
            if (renderer.isShowGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(left, lineY, right, lineY, paint);
            }
            paint.setColor(renderer.getYLabelsColor(0));
            canvas.drawText(format(v), labelX, lineY + textSize / 3, paint);
        }

        canvas.save();
        canvas.clipRect(left, y, right, bottom);
        // The bars of one x share a slot of one unit; barSpacing is the gap, in bar widths.
        int seriesCount = dataset.getSeriesCount();
        float slot = (float) (pixelsPerUnit / (1 + renderer.getBarSpacing()));
        float barWidth = slot / Math.max(1, seriesCount);
        float zeroY = (float) (bottom - (Math.min(Math.max(0, yMin), yMax) - yMin) * yScale);
        for (int s = 0; s < seriesCount; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            paint.setColor(renderer.getColorAt(s));
            for (int i = 0; i < series.getItemCount(); i++) {
                float centerX = (float) (left + (series.getX(i) - xMin) * pixelsPerUnit);
                float barLeft = centerX - slot / 2 + s * barWidth;
                float valueY = (float) (bottom - (series.getY(i) - yMin) * yScale);
                RectF bar = new RectF(barLeft, Math.min(valueY, zeroY), barLeft + barWidth,
                        Math.max(valueY, zeroY));
                canvas.drawRect(bar, paint);
                barRects.add(bar);
                barPoints.add(i);
            }
        }
        canvas.restore();

        // Text labels under their x.
        canvas.save();
        canvas.clipRect(left, bottom, right, y + height);
        paint.setColor(renderer.getXLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> label : renderer.getTextLabels().entrySet()) {
            float labelCenter = (float) (left + (label.getKey() - xMin) * pixelsPerUnit);
            canvas.drawText(label.getValue(), labelCenter, bottom + textSize * 1.3f, paint);
        }
        canvas.restore();

        if (renderer.isShowAxes()) {
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(left, top, left, bottom, paint);
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
    }

    /** The set bound, or when unset (NaN) the data's own: x widened by one, y including 0. */
    private double bound(double set, boolean isX, boolean isMin) {
        if (!Double.isNaN(set)) {
            return set;
        }
        double result = isX ? Double.NaN : 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double v = isX ? series.getX(i) : series.getY(i);
                if (Double.isNaN(result) || (isMin ? v < result : v > result)) {
                    result = v;
                }
            }
        }
        if (Double.isNaN(result)) {
            return isMin ? 0 : 1;
        }
        return isX ? result + (isMin ? -1 : 1) : result;
    }

    /** The smallest of 1, 2 or 5 times a power of ten that is at least raw. */
    private static double niceStep(double raw) {
        double power = Math.pow(10, Math.floor(Math.log10(raw)));
        for (int factor : new int[] {1, 2, 5}) {
            if (factor * power >= raw) {
                return factor * power;
            }
        }
        return 10 * power;
    }

    private static String format(double value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(Math.round(value * 100) / 100.0);
    }

    @Override
    public SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y) {
        for (int i = 0; i < barRects.size(); i++) {
            if (barRects.get(i).contains(x, y)) {
                // Only the point index is filled in, whereas AChartEngine's SeriesSelection also
                // carries the series index and the x and y values of the point.
                return new SeriesSelection(barPoints.get(i));
            }
        }
        return null;
    }

    /** Shifts the x range by dx pixels, kept within one unit beyond the data. */
    @Override
    public boolean pan(float dx) {
        if (!renderer.isPanXEnabled() || pixelsPerUnit <= 0) {
            return false;
        }
        double min = bound(renderer.getXAxisMin(), true, true);
        double max = bound(renderer.getXAxisMax(), true, false);
        double lowest = bound(Double.NaN, true, true);
        double highest = Math.max(lowest, bound(Double.NaN, true, false) - (max - min));
        double newMin = Math.min(Math.max(min - dx / pixelsPerUnit, lowest), highest);
        if (newMin == min) {
            return false;
        }
        renderer.setXAxisMin(newMin);
        renderer.setXAxisMax(newMin + (max - min));
        return true;
    }
}
