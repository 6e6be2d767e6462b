/*
 * Stand-in for the chart library (not served): the type of a bar set.
 */
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {
}
