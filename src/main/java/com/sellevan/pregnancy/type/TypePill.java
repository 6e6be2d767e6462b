/*
 * One pill intake, stored as JSON in DIARY.TITLE for VID 3. AddPill writes and reads it and also
 * reads a reminder's NOTIFI.SOURCE (TypeNotifiPill JSON) as a TypePill, so id_pill, doza and unit
 * carry the same names in both classes. RecyclerLog reads id_pill, doza and unit.
 */
package com.sellevan.pregnancy.type;

public class TypePill {

    /** SPR id of the pill. */
    public int id_pill;
    /** Index into R.array.val_pill. */
    public int doza;
    /** Index into R.array.unit_pill. */
    public int unit;
    /** Reminder mode: 0 offset before the intake, 1 exact moment. */
    public int vid;
    /** Offset index of the reminder, or -1 for none. */
    public int vid_notifi;
    /** Reminder moment in milliseconds; 0 or less means no reminder. */
    public long timestamp;
    /** Reminder moment as "dd.MM.yyyy kk:mm" text. */
    public String date;

    public TypePill(int id_pill, int doza, int unit, int vid, int vid_notifi, long timestamp, String date) {
        this.id_pill = id_pill;
        this.doza = doza;
        this.unit = unit;
        this.vid = vid;
        this.vid_notifi = vid_notifi;
        this.timestamp = timestamp;
        this.date = date;
    }
}
