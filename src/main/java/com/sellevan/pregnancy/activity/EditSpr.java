/*
 * Edits the SPR lookup entries of one category (vid), given by the launching intent. fillData
 * reads the category's rows, sorted by NAME, into three parallel lists that Adapter shows. Tapping
 * a row or the FAB opens dialog(), where the name is typed and, for some categories, an icon is
 * picked from a grid. That grid and the dialog share the sel_icon field. Confirming or deleting writes
 * SPR, then reloads the lists and refreshes the list.
 */
package com.sellevan.pregnancy.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sellevan.pregnancy.Constants;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.other.Divider;

import java.util.ArrayList;

public class EditSpr extends AppCompatActivity {
    public DB db;
    public SQLiteDatabase database;
    public Toolbar toolbar;
    public RecyclerView recyclerView;
    public MyRecyclerViewAdapter nadapter;
    /**
     * Category of SPR rows shown here. onCreate overwrites it from the intent, and it is written
     * into every saved row.
     */
    public int vid =1;
    /**
     * Index of the selected icon. It is seeded by dialog(), changed by taps in the icon grid and
     * saved as ICON.
     */
    public int sel_icon = 0;
    /**
     * Parallel lists: the same index refers to one SPR row in all three, so they are always
     * cleared and filled together.
     */
    public ArrayList<String> spr_name = new ArrayList<String>();
    public ArrayList<Integer> spr_ids = new ArrayList<Integer>();
    public ArrayList<Integer> spr_icons = new ArrayList<Integer>();
    public Adapter adapter;

    /**
     * Opens the edit dialog. An id of 0 means a new row; otherwise the dialog updates that row. icon
     * is the row's current icon index.
     */
    public void dialog(final int id, String name, int icon){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set before the grid adapter is built so the grid highlights the current icon.
        sel_icon = icon;

        LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.dialog_edit,
                null);
        final EditText edit = (EditText)ll.findViewById(R.id.edit);
        // A given name is pre-filled so it can be edited.
        if (!name.equals("")) edit.setText(name);

        // The field now refers to the grid inside this dialog; the main list in onCreate uses a
        // separate local.
        recyclerView = (RecyclerView)ll.findViewById(R.id.list);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(layoutManager);
        nadapter = new MyRecyclerViewAdapter(icon);
        recyclerView.setAdapter(nadapter);

        builder.setView(ll)
                .setInverseBackgroundForced(false)
                .setPositiveButton(getString(R.string.ok),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog,
                                                int which) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("NAME",edit.getText().toString().trim());
                                // ICON takes sel_icon as it is when OK is pressed, after any taps in
                                // the grid.
                                contentValues.put("VID",vid);
                                contentValues.put("ICON", sel_icon);

                                if (id==0) {
                                    database.insert("SPR", null, contentValues);
                                } else
                                {
                                    database.update("SPR", contentValues, "id=" + id, null);
                                }

                                // The lists are reloaded before notifying so the list adapter
                                // reads the new rows.
                                fillData();
                                adapter.notifyDataSetChanged();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog,
                                                int which) {
                            }
                        });

        builder.create().show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_spr);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        // Requires extras with "vid"; without extras getExtras() returns null and this line
        // throws.
        vid = getIntent().getExtras().getInt("vid");

        // Picks the title for each known category. Other values set no title here.
        switch (vid){
            case 1:{
                toolbar.setTitle(getString(R.string.list_pill));
                break;
            }
            case 2:{
                toolbar.setTitle(getString(R.string.list_symp));
                break;
            }
            case 3:{
                toolbar.setTitle(getString(R.string.tests));
                break;
            }
            case 4:{
                toolbar.setTitle(getString(R.string.list_mood));
                break;
            }
            case 5:{
                toolbar.setTitle(getString(R.string.list_sport));
                break;
            }
            case 7:{
                toolbar.setTitle(getString(R.string.list_cat));
                break;
            }
        }

        db = new DB(this);
        database = db.getWritableDatabase();

        // Runs after setContentView because it also toggles the nodata view.
        fillData();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false));
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new Divider(this));

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new row starts with no name and icon 0.
                dialog(0, "", 0);
            }
        });
    }

    /**
     * Reloads the current category. Columns are read by position: 0 as id, 2 as name and 3 as
     * icon, so this depends on the SPR column order.
     */
    public void fillData(){
        spr_name.clear();
        spr_ids.clear();
        spr_icons.clear();

        Cursor c = database.query("SPR", null, "VID=" + vid, null, null, null, "NAME");
        if (c.moveToFirst()) {
            do {
                spr_name.add(c.getString(2));
                spr_ids.add(c.getInt(0));
                spr_icons.add(c.getInt(3));
            } while (c.moveToNext());
        }
        c.close();

        // Shows the empty-state text only when the category has no rows.
        if (spr_name.size()>0)
        {
            TextView no = (TextView) findViewById(R.id.nodata);
            no.setVisibility(View.GONE);
        }
        else {
            TextView no = (TextView) findViewById(R.id.nodata);
            no.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    /**
     * Icon grid inside the edit dialog. Each cell is the icon at its position, and the cell
     * matching sel_icon is drawn highlighted.
     */
    class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

        public LayoutInflater mInflater;

        public MyRecyclerViewAdapter(int i) {
            this.mInflater = LayoutInflater.from(EditSpr.this);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.item_list_symp, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // The selected cell gets the accent circle with a white tint; the others get a white
            // background and black tint.
            if (EditSpr.this.sel_icon ==position)
            {
                holder.icon.setBackgroundResource(R.drawable.circle_accent);
                holder.icon.setColorFilter(ContextCompat.getColor(EditSpr.this,R.color.white), PorterDuff.Mode.MULTIPLY);
            }
            else {
                holder.icon.setBackgroundResource(R.color.white);
                holder.icon.setColorFilter(ContextCompat.getColor(EditSpr.this,R.color.md_black_1000), PorterDuff.Mode.MULTIPLY);
            }
            // The icon array depends on vid, and position indexes it directly, so it matches
            // getItemCount.
            switch (vid){
                case 2:{
                    holder.icon.setImageResource(Constants.icons[position]);
                    break;
                }
                case 4:{
                    holder.icon.setImageResource(Constants.icons2[position]);
                    break;
                }
                case 5:{
                    holder.icon.setImageResource(Constants.icons3[position]);
                    break;
                }
            }
            holder.myTextView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Redraws every cell so the old highlight is cleared along with drawing the
                    // new one.
                    sel_icon = position;
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Only categories 2, 4 and 5 have icon sets. For others the count is 0, the grid is empty
         * and sel_icon keeps the value passed to dialog().
         */
        @Override
        public int getItemCount() {
            int c =0;
            switch (vid){
                case 2:{
                    c=Constants.icons.length;
                    break;
                }
                case 4:{
                    c=Constants.icons2.length;
                    break;
                }
                case 5:{
                    c=Constants.icons3.length;
                    break;
                }
            }
            return c;
        }

        public class ViewHolder extends RecyclerView.ViewHolder{
            public TextView myTextView;
            public ImageView icon;

            public ViewHolder(View itemView) {
                super(itemView);
                myTextView = (TextView) itemView.findViewById(R.id.title);
                icon = (ImageView) itemView.findViewById(R.id.icon);
            }
        }
    }

    /**
     * Main list of the category's entries, backed by the three parallel lists.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        public Adapter() {
        }


        @Override
        public int getItemCount() {
            return spr_name.size();
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            holder.name.setText(spr_name.get(position));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the stored icon so the dialog's grid starts with it selected.
                    dialog(spr_ids.get(position), spr_name.get(position), spr_icons.get(position));
                }
            });

            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(EditSpr.this);
                    // Deletion happens only after the user confirms in this dialog.
                    alertDialog.setMessage(getString(R.string.do_you_want));
                    alertDialog.setPositiveButton(EditSpr.this.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int which) {
                                    // The position captured at bind time stays valid because every
                                    // change reloads the lists and rebinds all rows.
                                    database.delete("SPR", "id="+spr_ids.get(position), null);
                                    fillData();
                                    adapter.notifyDataSetChanged();
                                }
                            });

                    alertDialog.setNegativeButton(EditSpr.this.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int which) {

                                }
                            });
                    alertDialog.create().show();
                }
            });
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
            View v = LayoutInflater.from(EditSpr.this)
                    .inflate(R.layout.item_spr, parent, false);
            return new MyViewHolder(v);
        }


        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView name;
            public ImageView edit;
            public ImageView del;

            public MyViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                edit = (ImageView) itemView.findViewById(R.id.edit);
                del = (ImageView) itemView.findViewById(R.id.del);
            }
        }
    }
}
