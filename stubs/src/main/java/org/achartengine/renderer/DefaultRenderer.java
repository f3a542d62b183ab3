// Stand-in for AChartEngine's DefaultRenderer: the series renderers and the chart-wide style.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> seriesRenderers = new ArrayList<>();
    private float labelsTextSize = 10;
    private float legendTextSize = 12;
    private int legendHeight;
    private int axesColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;
    private int backgroundColor = Color.BLACK;
    private boolean applyBackgroundColor;
    private boolean showAxes = true;
    private boolean showGrid;
    private boolean showLegend = true;
    private boolean panEnabled = true;
    private boolean zoomEnabled = true;
    private float scale = 1;
    private float startAngle;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public int getSeriesRendererCount() {
        return seriesRenderers.size();
    }

    /** The colour of series (or slice) index, grey when no renderer was added for it. */
    public int getColorAt(int index) {
        return index < seriesRenderers.size() ? seriesRenderers.get(index).getColor() : Color.GRAY;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    /**
     * No getter reads this back, unlike AChartEngine, which sizes legend text with it.
     */
    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public void setLegendHeight(int height) {
        legendHeight = height;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public void setShowAxes(boolean show) {
        showAxes = show;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    /**
     * Stored only: no legend is drawn in this stub, while AChartEngine's charts draw one when this
     * is true.
     */
    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    /**
     * Only stored here; AChartEngine's chart view checks the pan and zoom flags on touch.
     */
    public void setPanEnabled(boolean enabled) {
        panEnabled = enabled;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(float angle) {
        startAngle = angle;
    }
}
