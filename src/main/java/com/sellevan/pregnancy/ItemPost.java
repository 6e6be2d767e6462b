/*
 * Holds a post id together with its category and age as plain ints.
 */
package com.sellevan.pregnancy;

public class ItemPost {
    public int id_post;
    public int cat;
    public int age;
    public ItemPost(int id_post, int cat, int age) {
        this.id_post = id_post;
        this.cat = cat;
        this.age = age;
    }
}
