/*
 * Plain holder for one post: ids, category, text, image references, tags, like count, timestamp,
 * and the user's like and bookmark flags.
 */
package com.sellevan.pregnancy;

public class PinPost {
    public int id,cat, likeCount = 0;
    public String title, descr, str_img;
    public long timestamp;
    public String[] source, imgs, tags;
    public boolean like = false, bookmark = false;

    /**
     * Leaves likeCount at 0 and both flags false.
     */
    public PinPost() {
    }


    /**
     * Copies each argument as given; the arrays are stored by reference.
     */
    public PinPost(int id, int cat, String title, String descr, String[] source, int likeCount,
                   long timestamp, String[] imgs, boolean like, boolean bookmark, String str_img, String[] tags) {
        this.id = id;
        this.cat = cat;
        this.title = title;
        this.descr = descr;
        this.source = source;
        this.likeCount = likeCount;
        this.timestamp = timestamp;
        this.imgs = imgs;
        this.like = like;
        this.bookmark = bookmark;
        this.str_img = str_img;
        this.tags = tags;
    }

}
