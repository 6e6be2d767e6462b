/*
 * Plain mutable record of one feed post. The constructor takes id first and then the other fields
 * in order. like holds 1 when liked and 0 otherwise, and RVAdapter flips it in place.
 */
package com.sellevan.pregnancy.post;

public class Items {
    public String title;
    public String text;
    public String link;
    public String name_site;
    public int like;
    public int kat;
    public String img;
    public String dat;
    public int id;
    public Items(int _id,String _title,String _text,String _link,String _name_site,int _like,int _kat,String _img,String _dat) {
        this.title = _title;
        this.text = _text;
        this.link = _link;
        this.name_site = _name_site;
        this.like = _like;
        this.kat = _kat;
        this.img = _img;
        this.dat = _dat;
        this.id = _id;

    }
}
