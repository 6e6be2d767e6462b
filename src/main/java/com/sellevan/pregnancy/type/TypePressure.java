/*
 * One blood pressure entry, stored as JSON in DIARY.TITLE for VID 9. AddPressure writes and reads
 * it; RecyclerLog reads v1, v2 and v3.
 */
package com.sellevan.pregnancy.type;

public class TypePressure {

    /** Systolic pressure. */
    public int v1;
    /** Diastolic pressure. */
    public int v2;
    /** Pulse. */
    public int v3;

    public TypePressure(int v1, int v2, int v3) {
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
    }
}
