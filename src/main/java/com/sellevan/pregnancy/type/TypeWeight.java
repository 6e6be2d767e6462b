/*
 * One weight entry, stored as JSON in DIARY.TITLE for VID 5. AddWeight writes and reads it;
 * RecyclerLog reads w and h, Weight, ChartWeight and ChartBelly read w.
 */
package com.sellevan.pregnancy.type;

public class TypeWeight {

    /** Weight in kg. */
    public float w;
    /** Second measure in cm. */
    public float h;

    public TypeWeight(float w, float h) {
        this.w = w;
        this.h = h;
    }
}
