/*
 * The pill of a pill reminder, stored as JSON in NOTIFI.SOURCE by AddNotifi. AddPill parses the
 * same JSON as a TypePill, so the names id_pill, doza and unit must stay those of TypePill.
 */
package com.sellevan.pregnancy.type;

public class TypeNotifiPill {

    /** SPR id of the pill. */
    public int id_pill;
    /** Index into R.array.val_pill. */
    public int doza;
    /** Index into R.array.unit_pill. */
    public int unit;

    public TypeNotifiPill(int id_pill, int doza, int unit) {
        this.id_pill = id_pill;
        this.doza = doza;
        this.unit = unit;
    }
}
