/*
 * Lets the user create, edit or delete one test entry in the DIARY table. Each entry holds a test
 * type chosen from the SPR rows with VID=3, an entry date and time, and an optional reminder time.
 * Intent extras pick the mode: a nonzero "id" loads that row, otherwise "d", "m" and "y" seed the
 * date. Two parallel field groups hold the entry moment (SY, SM, SD, SH, SMin) and the reminder
 * (the same names ending in 2); picker callbacks write them, and setStart or setStart2 normalise
 * and display them. The selected chip index sel gates the save button, and saving writes a JSON
 * TypeTest plus timestamps, then starts MyService.
 */
package com.sellevan.pregnancy.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.adroitandroid.chipcloud.ChipCloud;
import com.adroitandroid.chipcloud.ChipListener;
import com.adroitandroid.chipcloud.FlowLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevan.pregnancy.Constants;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.MyService;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.type.TypeTest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

public class AddTest extends AppCompatActivity {

    public DB db;
    public SQLiteDatabase database;
    public Bundle bu;
    /**
     * Row id being edited; 0 means a new entry, which makes save insert instead of update.
     */
    public int id;
    /**
     * Parallel to spr_ids and filled together by load_spr, so chip index i has label spr_name[i]
     * and SPR row id spr_ids[i].
     */
    public ArrayList<String> spr_name = new ArrayList<>();
    public ArrayList<Integer> spr_ids = new ArrayList<>();
    public Gson gson;
    /**
     * Gson target type for reading the TITLE column back into a TypeTest.
     */
    public Type type_test;
    public ChipCloud chipCloud;
    public TextView start_date, start_time;
    /**
     * Array copy of spr_name, since the chip cloud is fed an array.
     */
    public String[] arr_names;
    /**
     * Index of the selected chip, or -1 when none; save stays disabled at -1 because
     * spr_ids.get(sel) would throw there.
     */
    public int sel = -1;
    /**
     * Entry-time picker callback: hourOfDay is 0-23, and setStart refreshes both labels.
     */
    public TimePickerDialog.OnTimeSetListener myCallBackTS = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay,
                              int minute) {
            SH = hourOfDay;
            SMin = minute;
            setStart();
        }
    };
    /**
     * The picker's monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged.
     */
    public DatePickerDialog.OnDateSetListener myCallBackSD = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            SY = year;
            SM = monthOfYear;
            SD = dayOfMonth;
            setStart();
        }
    };
    /**
     * A year of 0 marks a group as unset: setStart and setStart2 then substitute the current
     * moment, and SY2 set back to 0 also means no reminder.
     */
    public int SD, SM, SY, SMin, SH, SD2 = 0, SM2 = 0, SY2 = 0, SMin2 = 0, SH2 = 0;
    public TextView time_notifi;
    /**
     * Either "kk:mm" (hours 1-24, so midnight shows as 24) or "hh:mm a", chosen from the device
     * 24-hour setting in onCreate.
     */
    public String time_format;
    public Toolbar toolbar;
    /**
     * Reminder-time picker callback, mirroring myCallBackTS for the SH2/SMin2 group.
     */
    public TimePickerDialog.OnTimeSetListener myCallBackTS2 = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay,
                              int minute) {
            SH2 = hourOfDay;
            SMin2 = minute;
            setStart2();
        }
    };
    public DatePickerDialog.OnDateSetListener myCallBackSD2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            SY2 = year;
            SM2 = monthOfYear;
            SD2 = dayOfMonth;
            setStart2();
        }
    };
    public TextView start_date2, start_time2;

    /**
     * Keeps the save button in step with sel; the chip listeners and onStart call it after every
     * change.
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
     * Inflates a fresh layout on each call, so start_date2 and start_time2 always point at the
     * newest dialog's views, which setStart2 writes to.
     */
    public void dialog_notifi() {
        AlertDialog.Builder dialog2 = new AlertDialog.Builder(AddTest.this);
        dialog2.setTitle(getString(R.string.notifi));
        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_notifi2, null);
        start_date2 = linearLayout.findViewById(R.id.date);
        start_time2 = linearLayout.findViewById(R.id.time);
        // While SY2 is still 0, this also stamps the current moment into the reminder fields, so
        // the pickers open there; Cancel or Back puts the "no reminder" mark back.
        final boolean none = SY2 == 0;
        setStart2();
        start_time2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { // выбор времени
                // On devices flagged by Constants.isBrokenSamsungDevice, the picker is built in a
                // Holo light dialog theme instead of the activity theme.
                TimePickerDialog tpd = new TimePickerDialog(Constants.isBrokenSamsungDevice() ? new ContextThemeWrapper(AddTest.this, android.R.style.Theme_Holo_Light_Dialog) : AddTest.this, myCallBackTS2, SH2, SMin2,
                        DateFormat.is24HourFormat(AddTest.this));
                tpd.show();
            }
        });
        start_date2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { // выбор даты
                DatePickerDialog dpd = new DatePickerDialog(Constants.isBrokenSamsungDevice() ? new ContextThemeWrapper(AddTest.this, android.R.style.Theme_Holo_Light_Dialog) : AddTest.this, myCallBackSD2, SY2, SM2,
                        SD2);
                dpd.show();
            }
        });
        dialog2.setView(linearLayout);
        dialog2.setNeutralButton(getString(R.string.clear), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Zeroing the year marks the reminder as cleared; on save, a year-0 date lies
                // before 1970, so time_not is negative and NOTIFI is stored as 0.
                SY2 = 0;
                time_notifi.setText(getString(R.string.not_notifi));
            }
        });
        dialog2.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Calendar c_not = Calendar.getInstance();
                // With SY2 at 0 the label shows the current moment instead of a stored reminder.
                if (SY2 != 0)
                    c_not.set(SY2, SM2, SD2, SH2, SMin2);

                // Label is the date_format string, three spaces, then time_format.
                time_notifi.setText(DateFormat.format(getString(R.string.date_format) + "   " + time_format, c_not));

            }
        });
        // Cancel leaves the fields as the pickers already set them, but an unset reminder stays
        // unset; the label keeps its previous text.
        dialog2.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (none) SY2 = 0;
            }
        });
        dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (none) SY2 = 0;
            }
        });
        dialog2.create().show();
    }

    /**
     * Reloads the test types from SPR rows with VID=3, taking the id from column 0 and the name
     * from column 2, then rebuilds arr_names; with no rows, all three end up empty.
     */
    public void load_spr() {
        spr_ids.clear();
        spr_name.clear();
        Cursor c2 = database.query("SPR", null, "VID=3", null, null, null, null);
        if (c2.moveToFirst()) {

            do {

                spr_name.add(c2.getString(2));
                spr_ids.add(c2.getInt(0));


            } while (c2.moveToNext());
        }

        c2.close();
        arr_names = new String[spr_name.size()];
        for (int i = 0; i < spr_name.size(); i++)
            arr_names[i] = spr_name.get(i);
    }

    /**
     * Order matters: load_spr must run before an edited row's test id is mapped to sel and before
     * the chip cloud is filled, and time_format must be set before setStart formats the labels.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_test);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        toolbar.setTitle(getString(R.string.tests));

        start_date = findViewById(R.id.date);
        start_time = findViewById(R.id.time);
        db = new DB(this);
        database = db.getWritableDatabase();
        gson = new Gson();
        type_test = new TypeToken<TypeTest>() {
        }.getType();
        load_spr();
        time_format = DateFormat.is24HourFormat(AddTest.this) ? "kk:mm" : "hh:mm a";
        time_notifi = (TextView) findViewById(R.id.time_notifi);
        time_notifi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog_notifi();
            }
        });
        if (getIntent().getExtras() != null) {
            bu = getIntent().getExtras();

            // A nonzero id means edit mode: the delete button is shown and the row's values are
            // loaded.
            if (bu.getInt("id") != 0) {
                ((TextView) findViewById(R.id.delete)).setVisibility(View.VISIBLE);

                id = bu.getInt("id");
                Cursor c = database.query("DIARY", null, " id="
                        + bu.getInt("id"), null, null, null, null);
                if (c.moveToFirst()) {
                    // TITLE holds the TypeTest as JSON; its id_test is an SPR id, and indexOf
                    // gives -1 when that type is no longer listed, leaving save disabled.
                    TypeTest pojo = gson.fromJson(
                            c.getString(c.getColumnIndex("TITLE")),
                            type_test);
                    sel = spr_ids.indexOf(pojo.id_test);
                    Calendar calendar = Calendar.getInstance();
                    // Splits the stored entry millis back into the SY group so the pickers and
                    // labels show the saved moment.
                    calendar.setTimeInMillis(c.getLong(c
                            .getColumnIndex("TIMESTAMP")));
                    SD = calendar.get(calendar.DAY_OF_MONTH);
                    SM = calendar.get(calendar.MONTH);
                    SY = calendar.get(calendar.YEAR);
                    SMin = calendar.get(calendar.MINUTE);
                    SH = calendar.get(calendar.HOUR_OF_DAY);

                    Calendar c_not = Calendar.getInstance();
                    c_not.setTimeInMillis(pojo.timestamp);

                    // A reminder timestamp of 0 or less means none, so the label and the SY2 group
                    // keep their defaults.
                    if (pojo.timestamp > 0) {
                        time_notifi.setText(DateFormat.format(getString(R.string.date_format) + "   " + time_format, c_not));
                        SD2 = c_not.get(Calendar.DAY_OF_MONTH);
                        SM2 = c_not.get(Calendar.MONTH);
                        SY2 = c_not.get(Calendar.YEAR);
                        SMin2 = c_not.get(Calendar.MINUTE);
                        SH2 = c_not.get(Calendar.HOUR_OF_DAY);

                    }

                }

                c.close();

            } else {
                // New entry: the date comes from the extras and the time from now. The m extra
                // must already be zero-based, and a missing y leaves SY at 0, so setStart
                // substitutes today.
                Calendar cal = Calendar.getInstance();
                SD = bu.getInt("d");
                SM = bu.getInt("m");
                SY = bu.getInt("y");
                SMin = cal.get(Calendar.MINUTE);
                SH = cal.get(Calendar.HOUR_OF_DAY);
            }
        }
        // Also runs when there were no extras; SY is then 0 and the current moment is used.
        setStart();
        chipCloud = (ChipCloud) findViewById(R.id.chip_cloud);
        start_time.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { // выбор времени
                TimePickerDialog tpd = new TimePickerDialog(AddTest.this, myCallBackTS, SH, SMin,
                        DateFormat.is24HourFormat(AddTest.this));
                tpd.show();
            }
        });
        start_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { // выбор даты
                DatePickerDialog dpd = new DatePickerDialog(AddTest.this, myCallBackSD, SY, SM,
                        SD);
                dpd.show();
            }
        });

        // Fills the chip cloud with one chip per name in ChipCloud.Mode.SINGLE; the listener keeps
        // sel equal to the chosen chip's index, or -1 after a deselect.
        new ChipCloud.Configure().chipCloud(chipCloud)
                .selectedColor(ContextCompat.getColor(AddTest.this, R.color.colorAccent))
                .selectedFontColor(ContextCompat.getColor(AddTest.this, R.color.white))
                .deselectedColor(ContextCompat.getColor(AddTest.this, R.color.md_grey_200))
                .deselectedFontColor(ContextCompat.getColor(AddTest.this, R.color.md_grey_700))
                .selectTransitionMS(500)
                .deselectTransitionMS(250).labels(arr_names)
                .mode(ChipCloud.Mode.SINGLE)
                .allCaps(false)
                .gravity(FlowLayout.Gravity.LEFT)
                .textSize(getResources().getDimensionPixelSize(R.dimen.default_textsize))
                .verticalSpacing(getResources().getDimensionPixelSize(R.dimen.vertical_spacing))
                .minHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.min_horizontal_spacing))
                .chipListener(new ChipListener() {
                    @Override
                    public void chipSelected(int index) {
                        sel = index;
                        check_sel();
                    }

                    @Override
                    public void chipDeselected(int index) {
                        sel = -1;
                        check_sel();
                    }
                })
                .build();

        ((TextView) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Calendar.set changes only year to minute, so the current seconds and
                // milliseconds stay in time_not; a year of 0 gives a negative value before 1970.
                Calendar c_not = Calendar.getInstance();
                c_not.set(SY2, SM2, SD2, SH2, SMin2);
                long time_not = c_not.getTimeInMillis();

                // Same rule for the entry moment: the stored TIMESTAMP carries the seconds of the
                // moment save was pressed.
                Calendar fromCalendar = Calendar.getInstance();
                fromCalendar.set(SY, SM, SD,
                        SH, SMin);
                // The stored TypeTest keeps the SPR id of the chosen chip, the reminder millis and
                // its "dd.MM.yyyy kk:mm" text.
                TypeTest pojo = new TypeTest(spr_ids.get(sel), time_not,
                        DateFormat.format("dd.MM.yyyy kk:mm", time_not).toString());
                ContentValues cv = new ContentValues();
                cv.put("TITLE", gson.toJson(pojo));
                cv.put("TIMESTAMP", fromCalendar.getTimeInMillis());
                cv.put("DAT", DateFormat.format("dd.MM.yyyy kk:mm", fromCalendar).toString());
                // The flag follows the sign of time_not, so a cleared reminder (year 0) stores 0
                // while TIME_NOTIFI keeps the negative millis.
                cv.put("NOTIFI", time_not > 0 ? 1 : 0);
                cv.put("VID", 10);
                cv.put("TIME_NOTIFI", time_not);

                // An id of 0 means no row was loaded, so a new row is inserted; otherwise the
                // loaded row is overwritten.
                if (id == 0) {
                    database.insert("DIARY", null,
                            cv);
                } else {
                    database.update("DIARY", cv, "id=" + id, null);
                }
                // finish only schedules the activity to close, so the startService call below
                // still runs in this handler.
                finish();

                startService(new Intent(AddTest.this, MyService.class));
            }
        });
        ((TextView) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deletes by the id extra; onCreate makes this button visible only when that extra
                // is nonzero.
                database.delete("DIARY", "id=" + bu.getInt("id"), null);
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

    /**
     * Home closes the screen; edit opens EditSpr with vid 3, the same VID that load_spr filters
     * on, and onStart reloads the list on return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.edit:
                Bundle bundle = new Bundle();
                bundle.putInt("vid", 3);
                Intent intent = new Intent(AddTest.this, EditSpr.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
        return true;
    }

    /**
     * Runs after onCreate and again whenever the screen returns, for example from EditSpr; it
     * reloads the types and rebuilds the chips so added or removed types appear.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The selection is carried over by SPR id, since EditSpr may have added or removed types
        // before it.
        int id_sel = sel == -1 ? -1 : spr_ids.get(sel);
        load_spr();
        sel = spr_ids.indexOf(id_sel);

        new ChipCloud.Configure().chipCloud(chipCloud)
                .selectedColor(ContextCompat.getColor(AddTest.this, R.color.colorAccent))
                .selectedFontColor(ContextCompat.getColor(AddTest.this, R.color.white))
                .deselectedColor(ContextCompat.getColor(AddTest.this, R.color.md_grey_200))
                .deselectedFontColor(ContextCompat.getColor(AddTest.this, R.color.md_grey_700))
                .selectTransitionMS(500)
                .deselectTransitionMS(250).labels(arr_names)
                .mode(ChipCloud.Mode.SINGLE)
                .allCaps(false)
                .gravity(FlowLayout.Gravity.LEFT)
                .textSize(getResources().getDimensionPixelSize(R.dimen.default_textsize))
                .verticalSpacing(getResources().getDimensionPixelSize(R.dimen.vertical_spacing))
                .minHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.min_horizontal_spacing))
                .chipListener(new ChipListener() {
                    @Override
                    public void chipSelected(int index) {
                        sel = index;
                        check_sel();
                    }

                    @Override
                    public void chipDeselected(int index) {
                        sel = -1;
                        check_sel();
                    }
                })
                .build();
        // The rebuilt chips start unselected, so the kept selection is applied again.
        if (sel != -1)
            chipCloud.setSelectedChip(sel);
        // Called even when sel is -1, so save is disabled on first show until a chip is chosen.
        check_sel();
    }

    /**
     * Normalises the entry fields through a lenient Calendar and reads them back: day 31 of month
     * 3 (April) rolls over to May 1, so SD becomes 1 and SM becomes 4. An SY of 0 takes the
     * current moment.
     */
    public void setStart() {
        Calendar cal = Calendar.getInstance();
        if (SY != 0)
            cal.set(SY, SM, SD, SH, SMin);
        SD = cal.get(cal.DAY_OF_MONTH);
        SM = cal.get(cal.MONTH);
        SY = cal.get(cal.YEAR);
        SMin = cal.get(cal.MINUTE);
        SH = cal.get(cal.HOUR_OF_DAY);
        start_time.setText(DateFormat.format(time_format, cal));
        start_date.setText(DateFormat.format(
                getString(R.string.date_format), cal));
    }

    /**
     * Same normalisation for the reminder group, but it writes into the dialog's labels, so it
     * only works after dialog_notifi has set start_date2 and start_time2.
     */
    public void setStart2() {
        Calendar cal = Calendar.getInstance();
        if (SY2 != 0)
            cal.set(SY2, SM2, SD2, SH2, SMin2);
        SD2 = cal.get(cal.DAY_OF_MONTH);
        SM2 = cal.get(cal.MONTH);
        SY2 = cal.get(cal.YEAR);
        SMin2 = cal.get(cal.MINUTE);
        SH2 = cal.get(cal.HOUR_OF_DAY);
        start_time2.setText(DateFormat.format(time_format, cal));
        start_date2.setText(DateFormat.format(
                getString(R.string.date_format), cal));
    }

}
