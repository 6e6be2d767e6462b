/*
 * One row of the diary list: Explore builds them from DIARY rows (plus a month header row with
 * vid_log 0) and RecyclerLog shows them.
 */
package com.sellevan.pregnancy.type;

public class LogItems {

    /** DIARY id; 0 for a header. */
    public int id;
    /** 0 for a month header, 1 for an entry. */
    public int vid_log;
    /** DAT text of the entry, or the month label of a header. */
    public String date;
    /** Day of month shown beside the first entry of a day, 0 for the following ones. */
    public int digit;
    /** Short weekday name. */
    public String day;
    /** DIARY VID. */
    public int vid;
    /** DIARY TITLE (plain text or the JSON of a type.* class). */
    public String title;
    /** DIARY TIMESTAMP in milliseconds. */
    public long timestamp;
    /** DIARY ID_SPR. */
    public int spr_id;

    public LogItems(int id, int vid_log, String date, int digit, String day, int vid, String title, long timestamp, int spr_id) {
        this.id = id;
        this.vid_log = vid_log;
        this.date = date;
        this.digit = digit;
        this.day = day;
        this.vid = vid;
        this.title = title;
        this.timestamp = timestamp;
        this.spr_id = spr_id;
    }
}
