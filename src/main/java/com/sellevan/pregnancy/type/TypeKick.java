/*
 * One kick counting session as KickCounter and MoreKicks list it, with its texts already formatted.
 */
package com.sellevan.pregnancy.type;

public class TypeKick {

    /** KICK id. */
    public int id;
    public String date;
    public String time;
    public String dur;
    public String kicks;
    /** True while the session is still running. */
    public boolean progress;

    public TypeKick(int id, String date, String time, String dur, String kicks, boolean progress) {
        this.id = id;
        this.date = date;
        this.time = time;
        this.dur = dur;
        this.kicks = kicks;
        this.progress = progress;
    }
}
