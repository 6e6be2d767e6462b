/*
 * Stand-in for the chart library (not served): a labelled list of entries with its colours and
 * value settings, kept as given.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class DataSet<T extends Entry> {

    private final List<T> values;
    private final String label;
    private int[] colors;
    private boolean drawValues = true;
    private boolean highlightEnabled = true;

    public DataSet(List<T> values, String label) {
        this.values = values;
        this.label = label;
    }

    public List<T> getValues() {
        return values;
    }

    public void setColor(int color) {
        colors = new int[]{color};
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }
}
