/*
 * Stand-in for the chart library (not served): the chart's zoom limits, kept as given.
 */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {

    private float maxScaleX = Float.MAX_VALUE;

    public void setMaximumScaleX(float scale) {
        maxScaleX = scale;
    }
}
