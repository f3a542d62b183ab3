// Stand-in for AChartEngine's SeriesSelection: the point (pie slice or bar) under a touch.
package org.achartengine.model;

public class SeriesSelection {
    private final int pointIndex;

    public SeriesSelection(int pointIndex) {
        this.pointIndex = pointIndex;
    }

    public int getPointIndex() {
        return pointIndex;
    }
}
