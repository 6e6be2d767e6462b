/*
 * Adapts a list of ProductContra items to a list widget, inflating item_contra rows and reusing
 * recycled ones. Each row shows the item's stend, leng and time strings in three text views, with
 * a background that alternates by position. The list is held by reference, so changes made to it
 * appear in the widget after notifyDataSetChanged.
 */
package com.sellevan.pregnancy.more;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.products.ProductContra;

import java.util.ArrayList;

public class AdapterContra extends BaseAdapter {
    public ArrayList<ProductContra> objects;
    public LayoutInflater lInflater;
    public Context ctx;
    /**
     * Chosen once in the constructor from the device's 24-hour setting, so a later change to that
     * setting is not picked up by this adapter.
     */
    public String dform;

    public AdapterContra(Context context, ArrayList<ProductContra> contraList) {
        ctx = context;
        objects = contraList;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (DateFormat.is24HourFormat(ctx)) {
            dform = "kk:mm";
        } else {
            dform = "hh:mm a";
        }
    }

    public void drop(){
        objects.remove(this);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes when items before it are inserted or
        // removed.
        return position;
    }

    /**
     * getItem returns Object, so the cast gives callers the typed item at that index.
     */
    public ProductContra getProduct(int position) {
        return ((ProductContra) getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view still holds the previous row's state, which is why the background and
        // all three texts are set below on every call.
        if (view == null) {
            view = lInflater.inflate(R.layout.item_contra, parent, false);
        }

        ProductContra p = getProduct(position);

        // Even positions (0, 2, 4) get white and odd ones (1, 3) get light grey, giving striped
        // rows.
        if (position % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(ctx, R.color.md_grey_100));
        }

        TextView info1 = (TextView) view.findViewById(R.id.t2);
        info1.setText(p.stend);

        TextView info2 = (TextView) view.findViewById(R.id.t3);
        info2.setText(p.leng);

        TextView info3 = (TextView) view.findViewById(R.id.t4);
        info3.setText(p.time);

        return view;
    }
}
