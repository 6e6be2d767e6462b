package com.sellevan.pregnancy.more;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.products.ProductBag;

import java.util.ArrayList;

/**
 * List adapter of the hospital bag: one check box row per ProductBag of the shown category. It
 * holds HospitalBag's own list; ticking a row stores LIST.SEL and reloads the category, so the
 * ticked items move below the open ones.
 */
public class BagAdapter extends BaseAdapter {
    public ArrayList<ProductBag> objects;
    public LayoutInflater lInflater;
    public HospitalBag host;

    public BagAdapter(Context context, ArrayList<ProductBag> products, HospitalBag host) {
        objects = products;
        this.host = host;
        lInflater = LayoutInflater.from(context);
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
        return objects.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_bag, parent, false);
        }
        final ProductBag p = objects.get(position);
        CheckBox box = view.findViewById(R.id.box);
        box.setText(p.name);
        box.setChecked(p.box);
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues cv = new ContentValues();
                cv.put("SEL", ((CheckBox) v).isChecked() ? 1 : 0);
                host.db.update("LIST", cv, "id=?", new String[]{String.valueOf(p.id)});
                host.fillData(host.pos);
                notifyDataSetChanged();
            }
        });
        return view;
    }
}
