/*
 * One row of the LOG_NOTIFI table (a forum answer notice) as LogNotifi shows it.
 */
package com.sellevan.pregnancy.type;

public class TypeLogNotifi {

    public int id;
    public int vid;
    public int id_post;
    public String title;
    public String body;
    public String name;
    public String ava;
    public String letter;
    /** DAT in milliseconds. */
    public long time;
    public String img;

    public TypeLogNotifi(int id, int vid, int id_post, String title, String body, String name, String ava,
                         String letter, long time, String img) {
        this.id = id;
        this.vid = vid;
        this.id_post = id_post;
        this.title = title;
        this.body = body;
        this.name = name;
        this.ava = ava;
        this.letter = letter;
        this.time = time;
        this.img = img;
    }
}
