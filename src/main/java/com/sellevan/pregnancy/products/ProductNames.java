/*
 * Plain holder describing one listed item: id, name, description, category, liked flag, like
 * count, gender value and link, all set by the constructor.
 */
package com.sellevan.pregnancy.products;

public class ProductNames {
    public int id;
    public String name;
    public String descr;
    public boolean lk;
    public int cat;
    public int count_like;
    public int gender;
    public String link;


    /**
     * Category comes before the liked flag here, and the liked argument is stored in lk.
     */
    public ProductNames (int _id, String _name, String _descr, int _cat,
                         boolean _liked, int _count_like, int _gender,
                         String _link) {

        id = _id;
        name = _name;
        descr = _descr;
        lk = _liked;
        cat = _cat;
        count_like = _count_like;
        gender = _gender;
        link = _link;
    }
}
