/*
 * One row of the KEGEL table as Kegel and MoreKegel list it.
 */
package com.sellevan.pregnancy.type;

public class TypeKegel {

    public int id;
    /** DAT_STR. */
    public String date;
    /** TIME: duration in seconds. */
    public int dur;
    /** ID_LEVEL: level index. */
    public int count;
    /** DAT in milliseconds. */
    public long mls;

    public TypeKegel(int id, String date, int dur, int count, long mls) {
        this.id = id;
        this.date = date;
        this.dur = dur;
        this.count = count;
        this.mls = mls;
    }
}
