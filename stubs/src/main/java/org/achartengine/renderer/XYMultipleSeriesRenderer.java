// Stand-in for AChartEngine's XYMultipleSeriesRenderer: axes, ranges, labels and bar style.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

    /** HORIZONTAL: x runs along the bottom and bars stand upright. */
    public enum Orientation { HORIZONTAL }

    /**
     * Stored but never read; AChartEngine also offers VERTICAL, which this enum lacks.
     */
    private Orientation orientation = Orientation.HORIZONTAL;
    private final Map<Double, String> textLabels = new TreeMap<>();
    private int xLabels = 5;
    private int yLabels = 5;
    private double xAxisMin = Double.NaN;
    private double xAxisMax = Double.NaN;
    private double yAxisMin = Double.NaN;
    private double yAxisMax = Double.NaN;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private Integer xLabelsColor;
    private final Map<Integer, Integer> yLabelsColors = new HashMap<>();
    private float chartValuesTextSize = 10;
    private float axisTitleTextSize = 12;
    private int gridColor = 0x4BC8C8C8;
    private int marginsColor;
    private double barSpacing;
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public void addTextLabel(double x, String text) {
        textLabels.put(x, text);
    }

    public Map<Double, String> getTextLabels() {
        return textLabels;
    }

    /**
     * Kept with no getter, whereas AChartEngine uses it as the rough number of x labels to draw.
     */
    public void setXLabels(int count) {
        xLabels = count;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    /** NaN until set: the chart then takes the bound from the data. */
    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public int getXLabelsColor() {
        return xLabelsColor != null ? xLabelsColor : getLabelsColor();
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public int getYLabelsColor(int scale) {
        Integer color = yLabelsColors.get(scale);
        return color != null ? color : getLabelsColor();
    }

    public void setYLabelsColor(int scale, int color) {
        yLabelsColors.put(scale, color);
    }

    /**
     * This text size, the axis title size and the margins colour are stored only; AChartEngine
     * draws with them.
     */
    public void setChartValuesTextSize(float size) {
        chartValuesTextSize = size;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    /** The gap between bars, as a fraction of one bar's width. */
    public void setBarSpacing(double spacing) {
        barSpacing = spacing;
    }

    public boolean isPanXEnabled() {
        return panXEnabled;
    }

    public void setPanEnabled(boolean x, boolean y) {
        panXEnabled = x;
        panYEnabled = y;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        zoomXEnabled = x;
        zoomYEnabled = y;
    }
}
