/*
 * Stand-in for the chart library (not served): the type of a line set.
 */
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
