/*
 * One row of the NOTIFI table as NotificationList shows it.
 */
package com.sellevan.pregnancy.type;

public class TypeNotifi {

    public int h;
    public int min;
    public String title;
    /** REPEAT: index into R.array.period. */
    public int period;
    /** DAT in milliseconds; 0 for none. */
    public long date;
    /** OFF: 1 when the reminder is on. */
    public int check;
    public String text;
    public int id;
    public String subtitle;
    public int vid;
    /** ALERT: index into R.array.alert. */
    public int alert;
    public String source;

    public TypeNotifi(int h, int min, String title, int period, long date, int check, String text, int id,
                      String subtitle, int vid, int alert, String source) {
        this.h = h;
        this.min = min;
        this.title = title;
        this.period = period;
        this.date = date;
        this.check = check;
        this.text = text;
        this.id = id;
        this.subtitle = subtitle;
        this.vid = vid;
        this.alert = alert;
        this.source = source;
    }
}
