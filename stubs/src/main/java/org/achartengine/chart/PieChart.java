// Stand-in for AChartEngine's PieChart: one slice per category, labelled, highlighted slices pulled out.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;

public class PieChart extends AbstractChart {
    private final CategorySeries series;
    private final DefaultRenderer renderer;
    // Geometry of the last draw, for hit testing.
    private float centerX;
    private float centerY;
    private float radius;
    private float[] startAngles = new float[0];
    private float[] sweepAngles = new float[0];

    public PieChart(CategorySeries series, DefaultRenderer renderer) {
        this.series = series;
        this.renderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        if (renderer.isApplyBackgroundColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        // Only the slices and their labels are drawn; unlike AChartEngine's pie chart, no legend
        // or chart title appears, whatever the renderer is set to.
        int count = series.getItemCount();
        double total = 0;
        for (int i = 0; i < count; i++) {
            total += Math.max(0, series.getValue(i));
        }
        startAngles = new float[count];
        sweepAngles = new float[count];
        if (total <= 0) {
            return;
        }
        centerX = x + width / 2f;
        centerY = y + height / 2f;
        // The rest of the space around the pie holds the labels.
        radius = Math.min(width, height) * 0.35f * renderer.getScale();

        float angle = renderer.getStartAngle();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            startAngles[i] = angle;
            sweepAngles[i] = (float) (Math.max(0, series.getValue(i)) / total * 360);
            float[] offset = pullOut(i);
            paint.setColor(renderer.getColorAt(i));
            RectF oval = new RectF(centerX + offset[0] - radius, centerY + offset[1] - radius,
                    centerX + offset[0] + radius, centerY + offset[1] + radius);
            canvas.drawArc(oval, angle, sweepAngles[i], true, paint);
            angle += sweepAngles[i];
        }
        drawLabels(canvas, paint);
    }

    /** Each label sits outside its slice's middle, joined to it by a short line. */
    private void drawLabels(Canvas canvas, Paint paint) {
        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setStrokeWidth(1);
        for (int i = 0; i < sweepAngles.length; i++) {
            if (sweepAngles[i] <= 0) {
                continue;
            }
            double middle = Math.toRadians(startAngles[i] + sweepAngles[i] / 2);
            float cos = (float) Math.cos(middle);
            float sin = (float) Math.sin(middle);
            float[] offset = pullOut(i);
            float edgeX = centerX + offset[0] + radius * cos;
            float edgeY = centerY + offset[1] + radius * sin;
            float bendX = centerX + offset[0] + radius * 1.12f * cos;
            float bendY = centerY + offset[1] + radius * 1.12f * sin;
            float endX = bendX + (cos >= 0 ? 10 : -10);
            canvas.drawLine(edgeX, edgeY, bendX, bendY, paint);
            canvas.drawLine(bendX, bendY, endX, bendY, paint);
            paint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(series.getCategory(i), endX + (cos >= 0 ? 4 : -4),
                    bendY + paint.getTextSize() / 3, paint);
        }
    }

    /** How far a highlighted slice is moved out of the pie, along its middle. */
    private float[] pullOut(int index) {
        if (index >= renderer.getSeriesRendererCount()
                || !renderer.getSeriesRendererAt(index).isHighlighted()) {
            return new float[] {0, 0};
        }
        double middle = Math.toRadians(startAngles[index] + sweepAngles[index] / 2);
        float distance = radius * 0.1f;
        return new float[] {(float) Math.cos(middle) * distance, (float) Math.sin(middle) * distance};
    }

    @Override
    public SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y) {
        for (int i = 0; i < sweepAngles.length; i++) {
            if (sweepAngles[i] <= 0) {
                continue;
            }
            float[] offset = pullOut(i);
            float dx = x - centerX - offset[0];
            float dy = y - centerY - offset[1];
            if (Math.hypot(dx, dy) > radius) {
                continue;
            }
            double angle = Math.toDegrees(Math.atan2(dy, dx));
            double fromStart = ((angle - startAngles[i]) % 360 + 360) % 360;
            if (fromStart < sweepAngles[i]) {
                // Only the slice index is set here, unlike AChartEngine, whose selection also
                // carries the series index and the slice's value.
                return new SeriesSelection(i);
            }
        }
        return null;
    }
}
