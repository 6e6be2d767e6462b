/*
 * One doctor visit, stored as JSON in DIARY.TITLE for VID 2. AddDoctor writes and reads it;
 * RecyclerLog reads vid_doctor, note and ids_spr.
 */
package com.sellevan.pregnancy.type;

public class TypeDoctor {

    /** Index into R.array.doctor. */
    public int vid_doctor;
    public String note;
    /** Reminder moment in milliseconds; 0 or less means no reminder. */
    public long timestamp;
    /** Reminder moment as "dd.MM.yyyy kk:mm" text. */
    public String date;
    /** SPR ids of the tests to take, joined by ", "; "" when there are none. */
    public String ids_spr;

    public TypeDoctor(int vid_doctor, String note, long timestamp, String date, String ids_spr) {
        this.vid_doctor = vid_doctor;
        this.note = note;
        this.timestamp = timestamp;
        this.date = date;
        this.ids_spr = ids_spr;
    }
}
