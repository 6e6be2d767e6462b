/*
 * Records or edits one symptom entry in the DIARY table, with an intensity of 1 to 3 from three
 * radio buttons. The symptom is picked from a grid of SPR rows with VID 2. load_spr fills three
 * parallel lists (ids, names, icon indexes) that the grid adapter reads. sel, a position in those
 * lists, ties together the highlighted cell, whether Save is enabled and the stored symptom id.
 * onCreate resolves the date and time the same way as AddPressure. onStart reloads the list each
 * time the screen becomes visible, so changes made in EditSpr appear, and Save writes TypeSymp as
 * JSON into TITLE with an insert or update.
 */
package com.sellevan.pregnancy.activity;

import com.sellevan.pregnancy.other.ToolbarHelper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevan.pregnancy.Constants;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.type.TypeSymp;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

public class AddSymp extends AppCompatActivity {

    public TextView start_date, start_time;
    /**
     * Date-time fields as in AddPressure: zero-based month, hour 0–23, and an SY of 0 telling
     * setStart to use the current moment.
     */
    public int SH, SD, SM, SY, SMin;
    public DB db;
    public MyRecyclerViewAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * Parallel lists filled by load_spr: index i of each list describes the same SPR row, in NAME
     * order.
     */
    public ArrayList<String> spr_name = new ArrayList<>();
    public ArrayList<Integer> spr_icons = new ArrayList<>();
    public ArrayList<Integer> spr_ids = new ArrayList<>();
    public String time_format;
    /**
     * sel is the grid position of the chosen symptom, -1 when none, which keeps Save disabled; id
     * is 0 for a new entry and the DIARY row id when editing.
     */
    public int sel = -1, id;
    public Toolbar toolbar;
    public Gson gson;
    public Type type_symp;
    public Bundle bu;
    public SQLiteDatabase database;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_symp);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper.setupToolbar(this, toolbar, true, false, R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.symp));


        gson = new Gson();
        type_symp = new TypeToken<TypeSymp>() {
        }.getType();


        start_date = (TextView) findViewById(R.id.date);
        start_time = (TextView) findViewById(R.id.time);

        db = new DB(this);
        database = db.getWritableDatabase();
        // Filled here so the lists exist before an edited entry's symptom is looked up; onStart
        // reloads them again.
        load_spr();


        time_format = DateFormat.is24HourFormat(this) ? "kk:mm" : "hh:mm a";

        // Opens EditSpr with vid 2, the same SPR group that load_spr reads; the options-menu item
        // does the same.
        TextView edit = (TextView) findViewById(R.id.edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bu = new Bundle();
                bu.putInt("vid", 2);
                Intent intent = new Intent(AddSymp.this, EditSpr.class);
                intent.putExtras(bu);
                startActivity(intent);
            }
        });

        if (getIntent().getExtras() != null) {
            bu = getIntent().getExtras();
            if (bu.getInt("id") != 0) {
                TextView delete = (TextView) findViewById(R.id.delete);
                delete.setVisibility(View.VISIBLE);
                id = bu.getInt("id");
                Cursor cursor = database.query("DIARY", null,
                        " id=" + bu.getInt("id"), null, null, null, null);
                if (cursor.moveToFirst()) {
                    load_spr();
                    TypeSymp ts = gson.fromJson(cursor
                            .getString(cursor
                                    .getColumnIndex("TITLE")), type_symp);
                    // Maps the stored SPR id back to a grid position; if that symptom is gone,
                    // indexOf gives -1 and check_sel keeps Save disabled. Intensity 1 checks r1, 2
                    // checks r2, and any other value checks r3.
                    sel = spr_ids.indexOf(ts.id_symp);

                    ((RadioButton) findViewById(ts.intens == 1 ? R.id.r1 : ts.intens == 2 ? R.id.r2 :
                            R.id.r3)).setChecked(true);

                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));

                    SD = cal.get(Calendar.DAY_OF_MONTH);
                    SM = cal.get(Calendar.MONTH);
                    SY = cal.get(Calendar.YEAR);
                    SMin = cal.get(Calendar.MINUTE);
                    SH = cal.get(Calendar.HOUR_OF_DAY);


                }
                cursor.close();
            } else {
                // For a new entry the day comes from the extras and the clock time from now;
                // extras without "y" leave SY at 0 and setStart uses today.
                Calendar cal = Calendar.getInstance();
                SD = bu.getInt("d");
                SM = bu.getInt("m");
                SY = bu.getInt("y");
                SMin = cal.get(Calendar.MINUTE);
                SH = cal.get(Calendar.HOUR_OF_DAY);
            }
        }

        // Normalises the fields through the lenient Calendar and fills both labels before the
        // dialogs can be opened.
        setStart();

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.list);
        // Four symptoms per row. The adapter reads the activity's lists directly, so each reload
        // must be followed by notifyDataSetChanged.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new MyRecyclerViewAdapter();
        recyclerView.setAdapter(adapter);


        start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog customDateTimePickerDialog = new TimePickerDialog(AddSymp.this,
                        myCallBackTS, SH, SMin, DateFormat.is24HourFormat(AddSymp.this));
                customDateTimePickerDialog.show();
            }
        });

        start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog customDateTimePickerDialog = new DatePickerDialog(AddSymp.this,
                        myCallBackSD, SY, SM, SD);
                customDateTimePickerDialog.show();
            }
        });

        TextView cancel = (TextView) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        TextView delete = (TextView) findViewById(R.id.delete);
        // Visible only when editing; deletes the row matched by the same "id" extra that loaded
        // it.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                database.delete("DIARY",
                        "id=" + bu.getInt("id"), null);
                finish();
            }
        });

        TextView save = (TextView) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // set keeps the seconds and milliseconds of now, so TIMESTAMP carries those of the
                // moment Save is tapped.
                cal.set(SY, SM, SD, SH, SMin);
                // r2 gives 2, r3 gives 3, and anything else gives 1; e.g. a stored intensity of 5
                // loads as r3 and is saved back as 3.
                int intens = ((RadioButton) findViewById(R.id.r2)).isChecked() ? 2
                        : ((RadioButton) findViewById(R.id.r3)).isChecked() ? 3 : 1;

                // check_sel enables Save only when sel is not -1. The stored value is the SPR id
                // at that grid position, not the position itself.
                TypeSymp ts = new TypeSymp(spr_ids.get(sel), intens);
                ContentValues cv = new ContentValues();
                cv.put("TITLE", gson.toJson(ts));
                cv.put("TIMESTAMP", cal.getTimeInMillis());
                cv.put("DAT",
                        DateFormat.format("dd.MM.yyyy kk:mm", cal).toString());

                cv.put("NOTIFI", 0);
                // VID 4 tags rows written by this screen; AddPressure writes 9 into the same
                // table.
                cv.put("VID", 4);
                cv.put("TIME_NOTIFI", 0);


                // A new entry is inserted; an edited one updates the row whose id came from the
                // extras.
                if (id == 0) {
                    database.insert("DIARY", null, cv);
                } else {
                    database.update("DIARY", cv, "id=" + id, null);
                }

                finish();
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            // Same action as the on-screen edit label: opens EditSpr for the vid 2 group, and
            // onStart picks up its changes on return.
            case R.id.edit:
                Bundle bu = new Bundle();
                bu.putInt("vid", 2);
                Intent intent = new Intent(this, EditSpr.class);
                intent.putExtras(bu);
                startActivity(intent);
                break;

        }
        return true;
    }


    public TimePickerDialog.OnTimeSetListener myCallBackTS = new
            TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    SH = hour;
                    SMin = minute;
                    setStart();
                }
            };

    public DatePickerDialog.OnDateSetListener myCallBackSD = new
            DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    SY = year;
                    SM = month;
                    SD = dayOfMonth;

                    setStart();
                }
            };

    @Override
    public void onStart() {
        super.onStart();
        // The selection is carried over by SPR id, since EditSpr may have added or removed rows
        // before it.
        int id_sel = sel == -1 ? -1 : spr_ids.get(sel);
        load_spr();
        sel = spr_ids.indexOf(id_sel);
        adapter.notifyDataSetChanged();
        check_sel();
        one = true;
    }

    public boolean one = false;

    /**
     * Adapter over the activity's parallel lists; it keeps no data of its own and reads sel to
     * highlight the chosen cell.
     */
    class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

        public LayoutInflater mInflater;

        public MyRecyclerViewAdapter() {
            this.mInflater = LayoutInflater.from(AddSymp.this);
        }

        // total number of cells
        @Override
        public int getItemCount() {
            return spr_name.size();
        }


        // inflates the cell layout
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = mInflater.inflate(R.layout.item_list_symp, parent, false);
            return new ViewHolder(view);
        }

        // binds the data to the views of each cell
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // The selected cell gets an accent circle behind a white-tinted icon, other cells a
            // white background with black tint. Rebinding is what moves the highlight.
            if (sel == position) {
                holder.icon.setBackgroundResource(R.drawable.circle_accent);
                holder.icon.setColorFilter(ContextCompat.getColor(AddSymp.this, R.color.white), PorterDuff.Mode.MULTIPLY);
            } else {
                holder.icon.setBackgroundResource(R.color.white);
                holder.icon.setColorFilter(ContextCompat.getColor(AddSymp.this, R.color.md_black_1000), PorterDuff.Mode.MULTIPLY);
            }

            holder.myTextView.setText(spr_name.get(position));
            // spr_icons stores an index into Constants.icons, not a drawable id.
            holder.icon.setImageResource(Constants.icons[spr_icons.get(position)]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the one captured at bind time. The full notify redraws every
                    // cell so the old highlight is cleared, then check_sel enables Save.
                    sel = position;
                    MyRecyclerViewAdapter.this.notifyDataSetChanged();
                    check_sel();
                }
            });
        }


        // view holder class that gets references of views from the cell layout
        public class ViewHolder extends RecyclerView.ViewHolder {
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
     * Greys out and disables Save while no symptom is selected, and restores the accent colour
     * otherwise; runs in onStart and after each grid tap.
     */
    public void check_sel() {
        if (sel == -1) {
            ((TextView) findViewById(R.id.save)).setTextColor(ContextCompat.getColor(this, R.color.md_grey_400));
            ((TextView) findViewById(R.id.save)).setEnabled(false);
        } else {
            ((TextView) findViewById(R.id.save)).setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            ((TextView) findViewById(R.id.save)).setEnabled(true);
        }
    }

    /**
     * Clears the lists first so repeated calls from onCreate and onStart rebuild them rather than
     * append duplicates.
     */
    public void load_spr() {
        spr_ids.clear();
        spr_name.clear();
        spr_icons.clear();
        // Only SPR rows with VID 2, sorted by NAME. Columns are read by position: 0 as id, 2 as
        // name, 3 as icon index.
        Cursor cursor = database.query("SPR", null,
                "VID=2", null, null, null, "NAME");
        if (cursor.moveToFirst()) {
            do {
                spr_name.add(cursor.getString(2));
                spr_ids.add(cursor.getInt(0));
                spr_icons.add(cursor.getInt(3));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }


    public void setStart() {
        // Same logic as AddPressure.setStart: the stored fields win when SY is set, otherwise the
        // current moment is used. Reading back normalises overflow, e.g. SM 3 with SD 31 becomes 1
        // May.
        Calendar cal = Calendar.getInstance();
        if (SY != 0)
            cal.set(SY, SM, SD, SH, SMin);

        SD = cal.get(Calendar.DAY_OF_MONTH);
        SM = cal.get(Calendar.MONTH);
        SY = cal.get(Calendar.YEAR);
        SMin = cal.get(Calendar.MINUTE);
        SH = cal.get(Calendar.HOUR_OF_DAY);

        start_time.setText(DateFormat.format(time_format, cal));
        start_date.setText(DateFormat.format(getString(R.string.date_format), cal));
    }
}
