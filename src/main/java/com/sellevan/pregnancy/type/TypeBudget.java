/*
 * One row of the Budget list: vid 0 the overall header, 1 a category header, 2 an entry. Entries
 * also carry the BUDGET row's id, cost, count, plain title and category for the edit dialog.
 */
package com.sellevan.pregnancy.type;

public class TypeBudget {

    public int vid;
    public String title;
    public String total;
    public int id;
    public float costs;
    public int count;
    public String title2;
    public int cat;

    public TypeBudget(int vid, String title, String total, int id, float costs, int count, String title2, int cat) {
        this.vid = vid;
        this.title = title;
        this.total = total;
        this.id = id;
        this.costs = costs;
        this.count = count;
        this.title2 = title2;
        this.cat = cat;
    }
}
