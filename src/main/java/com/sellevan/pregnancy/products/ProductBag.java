/*
 * Plain holder for an id, a name, a flag and a category number, all set by the constructor.
 */
package com.sellevan.pregnancy.products;

public class ProductBag {

    public long id;
    public String name;
    public int kat;
    public boolean box;

    
    /**
     * The flag argument comes before the category, unlike the field order.
     */
    public ProductBag(long _id, String _name, boolean _box, int _kat) {
        id = _id;
        name = _name;
        kat = _kat;
        box = _box;
    }
}
