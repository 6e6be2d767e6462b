/*
 * Shows spending entries from the BUDGET table grouped under the categories stored in SPR rows
 * with VID=7, with a sum for each category and a grand total, and lets the user add, edit or
 * delete entries through a dialog. load rebuilds the flat arr list of rows that the inner Adapter
 * renders. Saving, deleting, picking a currency and returning to the screen each call load and
 * then notifyDataSetChanged. The chosen currency index is kept in shared preferences and picks the
 * unit string appended to every amount. onCreate must open the database and build the currency
 * arrays before the first load, since load reads both.
 */
package com.sellevan.pregnancy.more;

import com.sellevan.pregnancy.other.ToolbarHelper;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.activity.EditSpr;
import com.sellevan.pregnancy.other.Divider;
import com.sellevan.pregnancy.other.WrapContentLinearLayoutManager;
import com.sellevan.pregnancy.type.TypeBudget;

import java.util.ArrayList;
import java.util.Calendar;

public class Budget extends AppCompatActivity {

    public Toolbar toolbar;
    public SharedPreferences sp;
    public DB db;
    public SQLiteDatabase database;
    /**
     * name_cat and ids_cat are parallel lists: index i holds the name and the id of the same SPR
     * category row, and both are cleared and refilled together each time essential queries the
     * categories.
     */
    public ArrayList<String> name_cat=new ArrayList<String>();
    public ArrayList<Integer> ids_cat=new ArrayList<Integer>();
    /**
     * Index into name_cat and ids_cat of the category chosen in the open dialog; essential resets
     * it to 0 for each new dialog, and the OK handler reads it to get the CAT value.
     */
    public int pos=0;
    /**
     * BUDGET row id being edited, or 0 when the dialog creates a new entry; the OK and remove
     * handlers read it to choose between insert, update and delete.
     */
    public int id=0;
    public int cat=-1;
    /**
     * Grand sum over all categories, reset at the start of every load and added to once per
     * category that has entries.
     */
    public float total=0;
    public String[] curr_names,curr_units,curr_list;

    /**
     * Flat row list shown by the adapter: vid 0 is the grand-total header at index 0, vid 1 a
     * category header, and any other vid an entry row.
     */
    public ArrayList<TypeBudget> arr = new ArrayList<TypeBudget>();

    public RecyclerView recyclerView;
    public WrapContentLinearLayoutManager mManager;
    public Adapter adapter;

    /**
     * View types returned by getItemViewType and matched in onCreateViewHolder; any other value
     * makes onCreateViewHolder throw.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_HEADER2 = 1;
    public static final int TYPE_ITEM = 2;

    /**
     * The chosen index is stored as "currency" and used to index the unit names in curr_units;
     * 146 is the default index when none is saved.
     */
    public void currency() {
        // The dialog preselects the stored index. Picking an item saves it with commit, which
        // writes before returning, so the load that follows already builds every amount with the
        // new unit.
        new AlertDialog.Builder(this).setSingleChoiceItems(curr_list, sp.getInt("currency", 146), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                sp.edit().putInt("currency", whichButton).commit();
                load();
                adapter.notifyDataSetChanged();
            }
        }).setTitle(getString(R.string.get_currency)).setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Opens the add/edit dialog. A null bu adds a new entry; otherwise the fields are prefilled
     * from bu and a remove button is added. The category list is loaded before the prefill so that
     * bu's category can be looked up by id.
     */
    public void essential(final TypeBudget bu) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.add_budget, null);
        builder.setTitle(getString(R.string.new_essential));

        pos = 0;
        name_cat.clear();
        ids_cat.clear();
        Cursor cursor = database.query("SPR", null, "VID=7", null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                name_cat.add(cursor.getString(cursor.getColumnIndex("NAME")));
                ids_cat.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // The category names are copied into an array because setSingleChoiceItems takes a String
        // array.
        final String[] names = new String[name_cat.size()];
        for (int i = 0; i < name_cat.size(); i++) {
            names[i] = name_cat.get(i);
        }
        // With no category rows the group label keeps whatever text the layout gives it.
        if (names.length > 0) {
            ((TextView) layout.findViewById(R.id.group)).setText(names[0]);
        }

        ((TextView) layout.findViewById(R.id.curr)).setText(curr_units[sp.getInt("currency", 146)] + "  x");

        ((TextView) layout.findViewById(R.id.group)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The categories are queried again on each tap, so rows added or renamed in
                // EditSpr, reachable from this picker's edit button, show up without reopening the
                // entry dialog.
                name_cat.clear();
                ids_cat.clear();
                Cursor cursor = database.query("SPR", null, "VID=7", null, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        name_cat.add(cursor.getString(cursor.getColumnIndex("NAME")));
                        ids_cat.add(cursor.getInt(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();

                final String[] names = new String[name_cat.size()];
                for (int i = 0; i < name_cat.size(); i++) {
                    names[i] = name_cat.get(i);
                }
                // The picker preselects pos, so it opens on the category last chosen or found for
                // bu.
                new AlertDialog.Builder(Budget.this).setSingleChoiceItems(names, pos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        pos = which;
                        ((TextView) layout.findViewById(R.id.group)).setText(names[which]);
                    }
                }).setTitle(getString(R.string.list_cat))
                        .setNeutralButton(getString(R.string.edit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle b = new Bundle();
                                // Passes the same 7 that the VID=7 filter uses here for the
                                // category rows.
                                b.putInt("vid", 7);
                                Intent intent = new Intent(Budget.this, EditSpr.class);
                                intent.putExtras(b);
                                startActivity(intent);
                            }
                        }).setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });

        if (bu==null){
            id=0;
        }
        else{
            // Keeping bu's id makes OK update this row instead of inserting a new one.
            id=bu.id;

            ((EditText)layout.findViewById(R.id.title)).setText(bu.title2);
            ((EditText)layout.findViewById(R.id.summ)).setText(""+bu.costs);
            ((EditText)layout.findViewById(R.id.quant)).setText(""+bu.count);

            // indexOf returns -1 when bu's category is no longer among the loaded rows; pos then
            // stays 0, and saving would file the entry under the first category.
            int position=ids_cat.indexOf(bu.cat);
            if(position>=0){
                pos=position;
                if (names.length > 0) {
                    ((TextView) layout.findViewById(R.id.group)).setText(names[position]);
                }
            }
        }

        builder.setView(layout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // With no category there is nothing to file the entry under.
                if (ids_cat.isEmpty()) return;
                ContentValues cv = new ContentValues();
                // DAT is set to today's date, formatted as yyyy-MM-dd, on both insert and update,
                // so editing an entry also replaces its stored date.
                cv.put("DAT", DateFormat.format("yyyy-MM-dd", Calendar.getInstance()).toString());
                cv.put("TITLE", ((EditText) layout.findViewById(R.id.title)).getText().toString());
                // COST and C are stored as the raw text typed into the fields.
                cv.put("COST", ((EditText) layout.findViewById(R.id.summ)).getText().toString());
                cv.put("C", ((EditText) layout.findViewById(R.id.quant)).getText().toString());
                // pos is read only here, after the early return for an empty list, so ids_cat.get
                // has at least one element to return.
                cv.put("CAT", ids_cat.get(pos));

                // id is 0 for a new entry, and any other value names the row to update.
                if (id==0){
                    database.insert("BUDGET", null, cv);
                }
                else{
                    database.update("BUDGET", cv, "id=" + id, null);
                }

                load();
                adapter.notifyDataSetChanged();
            }
        });
        if (bu!=null){
            builder.setNeutralButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Deletes by the id captured when the dialog opened, then reloads so the row
                    // and the totals disappear together.
                    database.delete("BUDGET", "id=" + id, null);

                    load();
                    adapter.notifyDataSetChanged();
                }
            });
        }
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.create().show();
    }

    /**
     * Rebuilds arr from the database: for each category it adds a header, then one row per entry,
     * and sums COST times C. Example: entries of 12.5 x 3 and 20.0 x 1 in one category give a
     * category sum of 57.5, which is also added to total.
     */
    public void load(){
        total=0;
        arr.clear();
        // A placeholder grand-total header takes index 0 first so that category rows follow it;
        // its text is filled in after the loop.
        arr.add(new TypeBudget(0,"","",0,0,0,"",0));
        Cursor cursor = database.query("SPR", null, "VID=7", null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                // entries of this category, with a category header carrying its sum
                Cursor cursor2 = database.query("BUDGET", null, "CAT="+cursor.getInt(0), null, null, null, "CAT");
                // Categories with no entries are skipped, so no empty headers appear.
                if (cursor2.moveToFirst()) {
                    arr.add(new TypeBudget(1,cursor.getString(cursor.getColumnIndex("NAME")),"",0,0,0,"",0));
                    // The header's index is kept because its sum is known only after all its
                    // entries are read; arr.set replaces it afterwards. This local pos hides the
                    // field of the same name.
                    int pos = arr.size()-1;
                    float summ = 0;
                    do {
                        // An entry's amount is unit cost times count; a cost of 12.5 with count 3
                        // adds 37.5.
                        summ += cursor2.getFloat(cursor2.getColumnIndex("COST")) * cursor2.getInt(cursor2.getColumnIndex("C"));
                        // With a count above 1 the title also shows the unit cost and multiplier,
                        // e.g. TITLE 12.5 followed by the unit, " x 3"; with a count of 1 or less
                        // only TITLE is shown. Both rows carry the entry's id, cost, count, raw
                        // title and category, which tapping the row passes back to essential.
                        if (cursor2.getInt(cursor2.getColumnIndex("C")) > 1) {
                            arr.add(new TypeBudget(2, cursor2.getString(cursor2.getColumnIndex("TITLE")) + " " + cursor2.getFloat(cursor2.getColumnIndex("COST")) + " " + curr_units[sp.getInt("currency", 146)] + " x " + cursor2.getInt(cursor2.getColumnIndex("C")), (cursor2.getFloat(cursor2.getColumnIndex("COST")) * cursor2.getInt(cursor2.getColumnIndex("C")) + " " + curr_units[sp.getInt("currency", 146)]),cursor2.getInt(0),cursor2.getFloat(cursor2.getColumnIndex("COST")),cursor2.getInt(cursor2.getColumnIndex("C")),cursor2.getString(cursor2.getColumnIndex("TITLE")),cursor2.getInt(cursor2.getColumnIndex("CAT"))));
                        } else {
                            arr.add(new TypeBudget(2, cursor2.getString(cursor2.getColumnIndex("TITLE")), (cursor2.getFloat(cursor2.getColumnIndex("COST")) * cursor2.getInt(cursor2.getColumnIndex("C")) + " " + curr_units[sp.getInt("currency", 146)]),cursor2.getInt(0),cursor2.getFloat(cursor2.getColumnIndex("COST")),cursor2.getInt(cursor2.getColumnIndex("C")),cursor2.getString(cursor2.getColumnIndex("TITLE")),cursor2.getInt(cursor2.getColumnIndex("CAT"))));
                        }
                    } while (cursor2.moveToNext());
                    arr.set(pos, new TypeBudget(1,cursor.getString(cursor.getColumnIndex("NAME")),(summ + " " + curr_units[sp.getInt("currency", 146)]),0,0,0,"",0));
                    total += summ;
                }
                cursor2.close();
            } while (cursor.moveToNext());
            // This runs only when SPR has at least one category row; with none, the index 0 header
            // keeps its empty total text.
            arr.set(0, new TypeBudget(0,"",(total + " " + curr_units[sp.getInt("currency", 146)]),0,0,0,"",0));
        }
        cursor.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.budget);
        toolbar = findViewById(R.id.toolbar);
        sp= PreferenceManager.getDefaultSharedPreferences(this);
        ToolbarHelper.setupToolbar(this, toolbar, true, false, R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.preg_cost));
        db=new DB(this);
        database=db.getWritableDatabase();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mManager);

        curr_names = getResources().getStringArray(R.array.curr);
        // The currency unit strings are indexed by the value stored under "currency" everywhere
        // amounts are formatted.
        curr_units = getResources().getStringArray(R.array.curr_unit);
        // curr_list pairs each unit with its name by index, so the curr and curr_unit arrays must
        // have the same order and at least as many names as units.
        curr_list = new String[curr_units.length];
        for (int i=0;i<curr_units.length;i++){
            curr_list[i]=curr_units[i]+"  "+curr_names[i];
        }

        // load must run before the adapter is created and attached, because the adapter reads arr
        // for its item count.
        load();

        adapter = new Adapter();
        recyclerView.setAdapter(adapter);

        RecyclerView.ItemDecoration itemDecoration = new Divider(this);
        recyclerView.addItemDecoration(itemDecoration);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                essential(null);
            }
        });

        // -1 only means that nothing has been saved yet, so the picker opens by itself until the
        // user picks a currency; cancelling saves nothing, so it opens again on the next start.
        // Until then amounts use the default index 146.
        if (sp.getInt("currency", -1) == -1) {
            currency();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.budget, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not handled here.
        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.budget:
                currency();
                break;
        }
        return true;
    }

    /**
     * Reloading on resume brings back category changes made in EditSpr. Since onResume also
     * follows onCreate, load runs twice when the screen first opens.
     */
    @Override
    public void onResume(){
        super.onResume();
        load();
        adapter.notifyDataSetChanged();
    }

    public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each view type inflates its own layout; header rows and entry rows differ only in
            // their layout and holder class.
            if (viewType == TYPE_HEADER) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View itemHeader = inflater.inflate(R.layout.item_header_budget, parent, false);
                return new MyViewHolderHeader(itemHeader);
            } else if (viewType == TYPE_HEADER2) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View itemHeader = inflater.inflate(R.layout.item_header_budget2, parent, false);
                return new MyViewHolderHeader2(itemHeader);
            } else if (viewType == TYPE_ITEM) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View itemHeader = inflater.inflate(R.layout.item_budget, parent, false);
                return new MyViewHolder(itemHeader);
            } else
                throw new RuntimeException("No match for " + viewType + ".");
        }

        @Override
        public int getItemViewType(int position) {
            // vid 0 maps to the grand-total header and 1 to a category header; any other value,
            // including 2 used by load, is an entry row.
            switch (arr.get(position).vid){
                case 0:
                    return TYPE_HEADER;
                case 1:
                    return TYPE_HEADER2;
                default:
                    return TYPE_ITEM;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // The grand-total header binds only its total; its title view is left as the layout
            // sets it.
            if (holder instanceof MyViewHolderHeader) {
                MyViewHolderHeader header = (MyViewHolderHeader) holder;
                header.total.setText(arr.get(position).total);
            }
            else if (holder instanceof MyViewHolderHeader2) {
                MyViewHolderHeader2 header = (MyViewHolderHeader2) holder;
                header.total.setText(arr.get(position).total);
                header.title.setText(arr.get(position).title);
            }
            else if (holder instanceof MyViewHolder) {
                MyViewHolder navItem = (MyViewHolder) holder;
                navItem.total.setText(arr.get(position).total);
                navItem.title.setText(arr.get(position).title);

                // Only entry rows get a click listener; tapping one opens essential with that row,
                // so the dialog edits it.
                navItem.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        essential(arr.get(position));
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return arr.size();
        }

        /**
         * The three holder classes have the same fields; they are separate types so that
         * onBindViewHolder can tell the row kinds apart with instanceof.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public TextView total;
            public MyViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
                total = (TextView) itemView.findViewById(R.id.total);
            }
        }

        public class MyViewHolderHeader extends RecyclerView.ViewHolder {
            public TextView title;
            public TextView total;
            public MyViewHolderHeader(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
                total = (TextView) itemView.findViewById(R.id.total);
            }
        }

        public class MyViewHolderHeader2 extends RecyclerView.ViewHolder {
            public TextView title;
            public TextView total;
            public MyViewHolderHeader2(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
                total = (TextView) itemView.findViewById(R.id.total);
            }
        }
    }
}
