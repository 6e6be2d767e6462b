/*
 * Plain data holder for one forum topic: its text, images, author details, timestamps, counters
 * and poll data, all in public fields set by one constructor.
 */
package com.sellevan.pregnancy;

public class ItemCat {

    public int id;
    public String title;
    public int id_user;
    public String imgs;
    public String body;
    public String ava;
    public String name;
    public String baby_info;
    public String mycity;
    public String thank_data;
    public String like_data;
    public int likes;
    public int mess;
    public int anonym;
    public int pin;
    public long create;
    public long change;
    public int city;
    public int vid;
    public String user_change;
    public int pos;
    public String poll_text;
    public int poll;
    /**
     * The parameter order differs from the field order, so callers must follow this signature.
     * geonameid is stored in city and hasPoll in poll; every other argument goes to the field of
     * the same name.
     */
    public ItemCat(int id, String title, String body, String imgs, String user_change, int vid, int geonameid, int id_user,
                   long create, long change, int anonym, int mess, String name, String ava, String baby_info, int pin,
                   int likes, int pos, String mycity, String like_data, String thank_data, int hasPoll, String poll_text) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.imgs = imgs;
        this.name = name;
        this.ava = ava;
        this.user_change = user_change;
        this.vid = vid;
        this.city = geonameid;
        this.id_user = id_user;
        this.change = change;
        this.create = create;
        this.anonym = anonym;
        this.mess = mess;
        this.baby_info = baby_info;
        this.pin = pin;
        this.likes = likes;
        this.pos = pos;
        this.mycity = mycity;
        this.like_data = like_data;
        this.thank_data = thank_data;
        this.poll = hasPoll;
        this.poll_text = poll_text;
    }
}
