/*
 * One symptom entry, stored as JSON in DIARY.TITLE for VID 4, e.g. {"id_symp":12,"intens":2}.
 * AddSymp writes and reads it; RecyclerLog and CalendarView read id_symp and intens back.
 */
package com.sellevan.pregnancy.type;

public class TypeSymp {

    /** SPR id of the symptom. */
    public int id_symp;
    /** Intensity 1..3. */
    public int intens;

    public TypeSymp(int id_symp, int intens) {
        this.id_symp = id_symp;
        this.intens = intens;
    }
}
