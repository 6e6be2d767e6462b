/*
 * Stand-in for the chart library (not served): the legend keeps its position and wrapping.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendPosition { BELOW_CHART_CENTER }

    private LegendPosition position;
    private boolean wordWrap;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setWordWrapEnabled(boolean enabled) {
        wordWrap = enabled;
    }
}
