/*
 * Duration of one fitness entry, stored as JSON in DIARY.TITLE for VID 6. AddFitness writes and
 * reads it; RecyclerLog reads v1 and v2.
 */
package com.sellevan.pregnancy.type;

public class TypeFitness {

    /** Hours. */
    public int v1;
    /** Minutes. */
    public int v2;

    public TypeFitness(int v1, int v2) {
        this.v1 = v1;
        this.v2 = v2;
    }
}
