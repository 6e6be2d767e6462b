/*
 * Lets the user create or edit one reminder row in the NOTIFI table. onCreate loads the SPR rows
 * whose VID is 1 as pill choices, and when an "id" extra is present it reads that NOTIFI row to
 * prefill the screen; for kind 0 it also decodes the JSON in SOURCE. Each field opens a dialog
 * that writes an index or a date part into a shared field and refreshes the matching TextView.
 * Save turns those fields into ContentValues, then updates or inserts the row, finishes and starts
 * MyService. Delete removes the row in the same way. setStart keeps the date fields consistent and
 * needs start_date and start_time to be assigned first.
 */
package com.sellevan.pregnancy;

import com.sellevan.pregnancy.other.ToolbarHelper;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.adroitandroid.chipcloud.ChipCloud;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevan.pregnancy.type.TypeNotifiPill;
import com.sellevan.pregnancy.type.TypePill;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

public class AddNotifi extends AppCompatActivity {
    public DB db;
    public Toolbar toolbar;

    public SQLiteDatabase database;

    /**
     * spr_name and spr_ids are parallel lists: index i in each comes from the same SPR row, and
     * the rows are sorted by NAME, so one index p addresses both.
     */
    public ArrayList<String> spr_name = new ArrayList<String>();
    public ArrayList<Integer> spr_ids = new ArrayList<Integer>();
    public ChipCloud chipCloud;
    public int sel = -1;
    public String[] arr_vid;
    public String[] arr_period;
    public String[] arr_alert;
    public String[] arr_val;
    public String[] arr_unit;
    public String[] arr_pill;
    /**
     * Reminder kind, used as an index into arr_vid. Kind 0 shows the pill section ll1 and stores a
     * JSON TypeNotifiPill in SOURCE; any other kind stores an empty SOURCE.
     */
    public int vid = 0;
    public Bundle b;
    public EditText title, subtitle;
    public Gson gson;
    public Type type_pill;
    public Type type_notifi;
    /**
     * A value of 0 means a new reminder and save inserts; any other value is the NOTIFI id being
     * edited and save updates that row.
     */
    public int id;
    /**
     * Decoded SOURCE of the edited row; it is only assigned when that row has kind 0.
     */
    public TypeNotifiPill tp;

    public String time_format;

    /**
     * Stores the chosen hour and minute, then setStart normalizes and redisplays the start date
     * and time.
     */
    public TimePickerDialog.OnTimeSetListener myCallBackTS = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            SH = hourOfDay;
            SMin = minute;

            setStart();
        }
    };
    public DatePickerDialog.OnDateSetListener myCallBackSD = new DatePickerDialog.OnDateSetListener() {

        // monthOfYear is zero-based like Calendar.MONTH, so it is stored in SM unchanged.
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            SY = year;
            SM = monthOfYear;
            SD = dayOfMonth;
            setStart();

        }
    };

    public TextView start_date, start_time;
    /**
     * Start date and time parts. SY == 0 means "not chosen yet", and in that case setStart fills
     * all five from the current time.
     */
    public int SD = 0, SM = 0, SY = 0, SMin = 0, SH = 0;


    /**
     * Index of the chosen pill in spr_ids and arr_pill; it is saved as the pill's SPR id, not as
     * the index.
     */
    public int p = 0;
    /**
     * per indexes arr_period and is saved as REPEAT, per2 indexes arr_alert and is saved as ALERT,
     * and val and unit index arr_val and arr_unit and are saved as the dose and unit inside
     * SOURCE.
     */
    public int per = 0, per2 = 0, unit = 0, val = 0;


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Called from onCreate and again each time the kind dialog changes vid.
     */
    public void pill_view() {

        if (vid == 0) {
            ((LinearLayout) findViewById(R.id.ll1)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) findViewById(R.id.ll1)).setVisibility(View.GONE);
        }

    }

    /**
     * Two pickers edit val and unit together. The ranges 0..6 and 0..14 mean arr_unit needs at
     * least 7 entries and arr_val at least 15, because NumberPicker rejects displayed values
     * shorter than its range.
     */
    public void dialog_quant() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_val));
        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.pill_unit, null);
        final NumberPicker number_unit = (NumberPicker) linearLayout.findViewById(R.id.unit_pill);

        number_unit.setMinValue(0);
        number_unit.setMaxValue(6);
        number_unit.setDisplayedValues(arr_unit);
        number_unit.setValue(unit);

        final NumberPicker np = (NumberPicker) linearLayout.findViewById(R.id.val);
        np.setMinValue(0);
        np.setMaxValue(14);
        np.setDisplayedValues(arr_val);
        np.setValue(val);


        builder.setView(linearLayout);
        // Only OK copies the picker values back. For example, val 2 and unit 1 give the label
        // arr_val[2] + " " + arr_unit[1]. Cancel leaves both fields and the label unchanged.
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                val = np.getValue();
                unit = number_unit.getValue();

                quant2.setText(arr_val[val] + " " + arr_unit[unit]);
            }
        });

        builder.setNegativeButton(this.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        builder.create().show();
    }

    public TextView quant2;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notifi_pill);

        toolbar = findViewById(R.id.toolbar);

        ToolbarHelper.setupToolbar(this, toolbar, true, false, R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.new_reminder));


        chipCloud = (ChipCloud) findViewById(R.id.chip_cloud);

        arr_vid = getResources().getStringArray(R.array.vid_notifi);

        // Picks the time pattern from the device's 12/24-hour setting; setStart uses it to format
        // start_time.
        if (android.text.format.DateFormat.is24HourFormat(this)) {
            // 24 hour format
            time_format = "kk:mm";
        } else {
            // 12 hour format
            time_format = "hh:mm a";
        }

        ((TextView) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        title = (EditText) findViewById(R.id.title);
        subtitle = (EditText) findViewById(R.id.content);

        // The save button follows the title length. An empty title greys it out and disables it,
        // so a reminder cannot be saved without a title. Before the first edit, its state comes
        // from the layout.
        title.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.length() == 0) {
                    ((TextView) findViewById(R.id.save)).setTextColor(ContextCompat.getColor(AddNotifi.this, R.color.md_grey_400));
                    ((TextView) findViewById(R.id.save)).setEnabled(false);
                } else {
                    ((TextView) findViewById(R.id.save)).setTextColor(ContextCompat.getColor(AddNotifi.this, R.color.colorAccent));
                    ((TextView) findViewById(R.id.save)).setEnabled(true);
                }
            }

        });

        // The writable database stays open for the delete and save handlers defined below.
        db = new DB(this);
        database = db.getWritableDatabase();
        spr_ids.clear();
        spr_name.clear();

        // Columns are read by position: column 0 goes to spr_ids and column 2 to spr_name.
        Cursor c = database.query("SPR", null, "VID=1", null, null, null, "NAME");

        if (c.moveToFirst()) {
            do {
                spr_name.add(c.getString(2));
                spr_ids.add(c.getInt(0));
            } while (c.moveToNext());
        }

        c.close();

        gson = new Gson();
        type_pill = new TypeToken<TypePill>() {
        }.getType();

        type_notifi = new TypeToken<TypeNotifiPill>() {
        }.getType();


        // Bundle.getInt returns 0 for a missing "id" key. In that case save inserts even though
        // the delete button is shown.
        b = getIntent().getExtras();
        if (b == null) {
            id = 0;
        } else {
            id = b.getInt("id");
            ((TextView) findViewById(R.id.delete)).setVisibility(View.VISIBLE);

            // Only the first matching row is read. If none matches, every field keeps its default
            // as for a new reminder.
            Cursor c1 = database.query("NOTIFI", null, " id=" + id, null, null, null, null);

            if (c1.moveToFirst()) {
                vid = c1.getInt(c1.getColumnIndex("VID"));
                per = c1.getInt(c1.getColumnIndex("REPEAT"));
                per2 = c1.getInt(c1.getColumnIndex("ALERT"));

                title.setText(c1.getString(c1.getColumnIndex("TITLE")));
                subtitle.setText(c1.getString(c1.getColumnIndex("SUBTITLE")));

                // DAT supplies the day. H and MIN are then applied over it, so the stored hour and
                // minute win over the time held in DAT.
                Calendar n = Calendar.getInstance();
                n.setTimeInMillis(c1.getLong(c1.getColumnIndex("DAT")));
                n.set(Calendar.HOUR_OF_DAY, c1.getInt(c1.getColumnIndex("H")));
                n.set(Calendar.MINUTE, c1.getInt(c1.getColumnIndex("MIN")));

                SD = n.get(Calendar.DATE);
                SM = n.get(Calendar.MONTH);
                SY = n.get(Calendar.YEAR);
                SMin = n.get(Calendar.MINUTE);
                SH = n.get(Calendar.HOUR_OF_DAY);


                if (vid == 0) {


                    tp = gson.fromJson(c1.getString(c1.getColumnIndex("SOURCE")), type_notifi);
                    // The stored pill id is looked up in the current SPR list; if it is no longer
                    // there, the first pill (index 0) is shown instead.
                    p = spr_ids.indexOf(tp.id_pill);
                    if (p < 0) {
                        p = 0;
                    }
                    unit = tp.unit;


                    val = tp.doza;


                }


            }
            c1.close();
        }

        arr_period = getResources().getStringArray(R.array.period);
        arr_alert = getResources().getStringArray(R.array.alert);

        arr_unit = getResources().getStringArray(R.array.unit_pill);
        arr_val = getResources().getStringArray(R.array.val_pill);

        // Copies the names into an array, because setSingleChoiceItems and pill.setText index a
        // String[].
        arr_pill = new String[spr_name.size()];

        for (int i = 0; i < spr_name.size(); i++) {
            arr_pill[i] = spr_name.get(i);
        }

        ((TextView) findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Deletes by the current id, then closes the screen and starts MyService.
                database.delete("NOTIFI", "id=" + id, null);
                finish();
                startService(new Intent(AddNotifi.this, MyService.class));
            }
        });


        final TextView vidview = (TextView) findViewById(R.id.vid);
        vidview.setText(arr_vid[vid]);

        vidview.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {


                // The dialog opens with the current kind checked. Picking an item dismisses it,
                // stores the index and re-runs pill_view so ll1 shows or hides at once.
                new AlertDialog.Builder(AddNotifi.this)
                        .setSingleChoiceItems(
                                arr_vid, vid,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        vid = which;
                                        vidview.setText(arr_vid[vid]);
                                        pill_view();
                                    }
                                }).show();
            }
        });

        pill_view();
        final TextView pill = (TextView) findViewById(R.id.pill);
        final TextView period = (TextView) findViewById(R.id.period);

        final TextView alert = (TextView) findViewById(R.id.alert);
        start_date = (TextView) findViewById(R.id.date);
        start_time = (TextView) findViewById(R.id.time);


        // Must run after start_date and start_time are assigned. For a new reminder SY is 0, so
        // the current date and time are shown and stored in the fields.
        setStart();

        start_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens on the stored date; SM is zero-based, as DatePickerDialog expects.
                new DatePickerDialog(AddNotifi.this, myCallBackSD, SY, SM, SD).show();
            }
        });


        // p is the restored index or 0. arr_pill[p] needs at least one SPR row with VID=1.
        pill.setText(arr_pill[p]);
        pill.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Same single-choice pattern as the kind dialog: the choice is written to p and
                // the label is refreshed.
                new AlertDialog.Builder(AddNotifi.this)
                        .setSingleChoiceItems(
                                arr_pill, p,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        p = which;
                                        pill.setText(arr_pill[p]);
                                    }
                                }).show();
            }
        });

        // per and per2 come from the REPEAT and ALERT columns of the edited row, or 0 for a new
        // one.
        period.setText(arr_period[per]);
        period.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                new AlertDialog.Builder(AddNotifi.this)
                        .setSingleChoiceItems(
                                arr_period, per,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        per = which;
                                        period.setText(arr_period[per]);
                                    }
                                }).show();
            }
        });

        alert.setText(arr_alert[per2]);
        alert.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                new AlertDialog.Builder(AddNotifi.this)
                        .setSingleChoiceItems(
                                arr_alert, per2,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        per2 = which;
                                        alert.setText(arr_alert[per2]);
                                    }
                                }).show();
            }
        });


        start_time.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The picker's 12/24-hour mode follows the device setting, matching time_format.
                new TimePickerDialog(AddNotifi.this, myCallBackTS, SH, SMin,
                        DateFormat.is24HourFormat(AddNotifi.this)).show();
            }
        });


        quant2 = (TextView) findViewById(R.id.quant);

        // Shows the restored or default dose, for example index 0 of arr_val followed by index 0
        // of arr_unit.
        quant2.setText(arr_val[val] + " " + arr_unit[unit]);
        quant2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog_quant();
            }
        });


        ((TextView) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // l stays 0 only if SD is 0. setStart has already filled SD in onCreate, so in
                // practice DAT gets the chosen moment.
                long l = 0;
                if (SD != 0) {
                    Calendar n = Calendar.getInstance();
                    // Calendar.set with five arguments leaves seconds and milliseconds at the
                    // current instant, so DAT carries them too.
                    n.set(SY, SM, SD, SH, SMin);

                    l = n.getTimeInMillis();
                }

                ContentValues values = new ContentValues();
                // H and MIN are stored apart from DAT, and the load path reapplies them over the
                // date taken from DAT.
                values.put("H", SH);

                values.put("MIN", SMin);
                values.put("VID", vid);

                values.put("REPEAT", per);
                values.put("ALERT", per2);
                // OFF is set to 1 on every save, both for inserts and updates.
                values.put("OFF", 1);
                values.put("DAT", l);
                values.put("TITLE", title.getText().toString());
                values.put("SUBTITLE", subtitle.getText().toString());
                String s = "";

                if (vid == 0) {
                    // spr_ids.get(p) depends on p staying aligned with arr_pill; an
                    // empty SPR list makes this fail.
                    TypeNotifiPill pill = new TypeNotifiPill(spr_ids.get(p), val, unit);
                    s = gson.toJson(pill);
                }
                values.put("SOURCE", s);


                // id chooses the path: a nonzero id rewrites that row and 0 adds a new one.
                if (id != 0) {
                    database.update("NOTIFI", values, "id=" + id, null);
                } else {
                    database.insert("NOTIFI", null, values);
                }

                finish();

                // MyService is started after the write and finish, so the service sees the saved
                // row.
                startService(new Intent(AddNotifi.this, MyService.class));


            }
        });


    }

    /**
     * If a date is set, it is applied to the calendar and read back, which lets Calendar's lenient
     * rules normalize it. For example SY 2023, SM 1, SD 31 becomes 3 March (SM 2, SD 3). With SY
     * at 0 the current moment is used.
     */
    public void setStart() {
        Calendar n = Calendar.getInstance();

        if (SY != 0) {
            n.set(SY, SM, SD, SH, SMin);
        }


        SD = n.get(Calendar.DATE);
        SM = n.get(Calendar.MONTH);
        SY = n.get(Calendar.YEAR);

        SMin = n.get(Calendar.MINUTE);
        SH = n.get(Calendar.HOUR_OF_DAY);


        // Both labels are formatted from the same normalized calendar, so they match the stored
        // fields.
        start_time.setText(android.text.format.DateFormat.format(time_format, n));
        start_date.setText(DateFormat.format(getString(R.string.date_format3), n));
    }

    /**
     * The toolbar's home arrow closes the screen. Every item returns true, so no menu event is
     * passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return true;
    }

}
