/*
 * Stand-in for the chart library (not served): a line of points with its line and circle
 * settings, kept as given.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    private int circleColor;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private float[] dashedLine;
    private float[] dashedHighlightLine;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    /**
     * The library caps the width at 10, while this stub stores any value.
     */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dashedLine = new float[]{lineLength, spaceLength, phase};
    }

    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
        dashedHighlightLine = new float[]{lineLength, spaceLength, phase};
    }
}
