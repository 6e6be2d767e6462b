/*
 * Plain holder for three text values and an order number, all fixed by the constructor.
 */
package com.sellevan.pregnancy.products;

public class ProductContra {

    public String stend;
    public String leng;
    public String time;
    public int npp;


    /**
     * The leading order-number argument is stored in npp, which is declared last.
     */
    public ProductContra (int _orderNumber, String _stend, String _leng, String _time) {

        stend = _stend;
        leng = _leng;
        time = _time;
        npp = _orderNumber;
    }
}
