/*
 * One row of a forum comment list (ForumMessage, MyMessages): the comment, its author and reply
 * target, its image and counters. A row with a non-empty text_header stands for the topic header.
 */
package com.sellevan.pregnancy;

public class RecForumComment {

    public String text_header;
    public int id;
    public int id_user;
    public String name;
    public String body;
    public String ava;
    public int likeCount;
    public int thankCount;
    /** Unix seconds. */
    public long timestamp;
    public boolean like;
    public boolean thank;
    public int id_recipient;
    public String name_recipient;
    public String img;
    public int status;
    public String baby_info;
    public String city;
    public int id_post;
    public int likes;
    /** Index into Constants.colors for the letter avatar. */
    public int pos;

    public RecForumComment(String text_header, int id, int id_user, String name, String body, String ava,
                           int likeCount, int thankCount, long timestamp, boolean like, boolean thank,
                           int id_recipient, String name_recipient, String img, int status, String baby_info,
                           String city, int id_post, int likes, int pos) {
        this.text_header = text_header;
        this.id = id;
        this.id_user = id_user;
        this.name = name;
        this.body = body;
        this.ava = ava;
        this.likeCount = likeCount;
        this.thankCount = thankCount;
        this.timestamp = timestamp;
        this.like = like;
        this.thank = thank;
        this.id_recipient = id_recipient;
        this.name_recipient = name_recipient;
        this.img = img;
        this.status = status;
        this.baby_info = baby_info;
        this.city = city;
        this.id_post = id_post;
        this.likes = likes;
        this.pos = pos;
    }
}
