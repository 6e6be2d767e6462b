/*
 * Records or edits one blood-pressure reading as a row in the DIARY table. onCreate first works
 * out the date and time fields from the launching extras. It uses the stored TIMESTAMP of an
 * existing row when "id" is non-zero, and the passed day, month and year otherwise. setStart then
 * normalises and shows those fields, and three number pickers are seeded from the row's JSON. The
 * date and time dialogs write back into the same fields through the two callbacks. Save rebuilds a
 * Calendar from them, turns the picker values into JSON with Gson in TITLE, and inserts or updates
 * depending on id.
 */
package com.sellevan.pregnancy.activity;

import com.sellevan.pregnancy.other.ToolbarHelper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.type.TypePressure;

import java.lang.reflect.Type;
import java.util.Calendar;

public class AddPressure extends AppCompatActivity {


    public TextView start_date, start_time;
    /**
     * Date and time of the reading, split up for the picker dialogs. SM is zero-based as in
     * Calendar and DatePickerDialog, SH runs 0–23, and an SY of 0 means not yet set, which
     * setStart replaces with the current moment.
     */
    public int SH, SD, SM, SY, SMin;
    public DB db;
    public String time_format;
    /**
     * id stays 0 for a new reading; a non-zero value from the extras switches the save handler
     * from insert to update.
     */
    public int sel = -1, id;
    public Toolbar toolbar;
    public NumberPicker np,np2,np3;
    /**
     * Fallback picker values used when no stored reading is loaded; a loaded row overwrites them
     * before the pickers are configured.
     */
    public int v1 = 120, v2 = 90, v3 = 60;
    public SharedPreferences sp;
    public Gson gson;
    public Type type_pressure;
    public Bundle bu;
    public SQLiteDatabase database;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.pressure);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper.setupToolbar(this, toolbar, true, false, R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.blood_pressure));

        start_date = (TextView) findViewById(R.id.date);
        start_time = (TextView) findViewById(R.id.time);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        gson = new Gson();
        type_pressure = new TypeToken<TypePressure>() {
        }.getType();

        db = new DB(this);
        database = db.getWritableDatabase();


        // Matches the label format to the device's 24-hour setting, the same setting handed to the
        // TimePickerDialog below.
        time_format = DateFormat.is24HourFormat(this) ? "kk:mm" : "hh:mm a";

        start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog customDateTimePickerDialog = new TimePickerDialog(AddPressure.this,
                        myCallBackTS, SH, SMin, DateFormat.is24HourFormat(AddPressure.this));
                customDateTimePickerDialog.show();
            }
        });

        start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog customDateTimePickerDialog = new DatePickerDialog(AddPressure.this,
                        myCallBackSD, SY, SM, SD);
                customDateTimePickerDialog.show();
            }
        });
        // Without extras the fields keep SY = 0, so setStart fills in the current date and time.
        if (getIntent().getExtras() != null) {
            bu = getIntent().getExtras();
            if (bu.getInt("id") != 0) {
                TextView delete = (TextView) findViewById(R.id.delete);
                delete.setVisibility(View.VISIBLE);
                id = bu.getInt("id");
                // Looks up the row selected by the "id" extra; if none matches, moveToFirst fails
                // and the default values and current time remain.
                Cursor cursor = database.query("DIARY", null,
                        " id=" + bu.getInt("id"), null, null, null, null);
                if (cursor.moveToFirst()) {
                    // TITLE holds the JSON written by the save handler, so it maps straight back
                    // onto TypePressure.
                    TypePressure tp = gson.fromJson(cursor
                            .getString(cursor
                                    .getColumnIndex("TITLE")), type_pressure);
                    v1 = tp.v1;
                    v2 = tp.v2;
                    v3 = tp.v3;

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
                // New reading on a chosen day: the day comes from the extras and only the clock
                // time is taken from now. If "y" is absent, getInt yields 0 and setStart falls
                // back to today.
                Calendar cal = Calendar.getInstance();
                SD = bu.getInt("d");
                SM = bu.getInt("m");
                SY = bu.getInt("y");
                SMin = cal.get(Calendar.MINUTE);
                SH = cal.get(Calendar.HOUR_OF_DAY);
            }
        }

        // Runs once the fields are resolved and normalises values out of range through the lenient
        // Calendar, e.g. SY 2024, SM 1, SD 31 becomes 2 March 2024, so the dialogs and Save see
        // real dates.
        setStart();
        np = (NumberPicker) findViewById(R.id.numberPicker1);
        np.setMaxValue(300);
        np.setMinValue(60);
        np.setValue(v1);

        np2 = (NumberPicker) findViewById(R.id.numberPicker2);
        np2.setMaxValue(200);
        np2.setMinValue(30);
        np2.setValue(v2);

        np3 = (NumberPicker) findViewById(R.id.numberPicker3);
        np3.setMaxValue(220);
        np3.setMinValue(20);
        np3.setValue(v3);


        TextView cancel = (TextView) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // The button is visible only when editing; its where clause is built from the same "id"
        // extra that loaded the row.
        TextView delete = (TextView) findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                database.delete("DIARY",
                        "id=" + bu.getInt("id"), null);
                finish();
            }
        });

        TextView save = (TextView) findViewById(R.id.save);
        save.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        save.setEnabled(true);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // set does not reset seconds and milliseconds, so the stored TIMESTAMP carries
                // those of the moment Save is tapped.
                cal.set(SY, SM, SD, SH, SMin);

                TypePressure tp = new TypePressure(np.getValue(), np2.getValue(), np3.getValue());
                ContentValues cv = new ContentValues();
                cv.put("TITLE", gson.toJson(tp));
                cv.put("TIMESTAMP", cal.getTimeInMillis());
                // DAT holds the same instant as text in a fixed day.month.year pattern, whatever
                // the device time format is.
                cv.put("DAT",
                        DateFormat.format("dd.MM.yyyy kk:mm", cal).toString());

                cv.put("NOTIFI", 0);
                // VID 9 tags rows written by this screen; AddSymp writes 4 into the same table.
                cv.put("VID", 9);
                cv.put("TIME_NOTIFI", 0);


                // id is 0 unless a non-zero "id" extra was loaded in onCreate.
                if (id == 0) {
                    database.insert("DIARY", null, cv);
                } else {
                    database.update("DIARY", cv, "id=" + id, null);
                }

                finish();
            }
        });


    }


    public TimePickerDialog.OnTimeSetListener myCallBackTS = new
            TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    // Only the changed parts are written; setStart then re-derives every field and
                    // refreshes both labels.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    public void setStart() {
        // When SY is set the stored fields replace the date and time, otherwise cal keeps the
        // current moment. In both cases the fields are read back, so later dialogs open on
        // normalised values.
        Calendar cal = Calendar.getInstance();
        if (SY != 0)
            cal.set(SY, SM, SD, SH, SMin);

        SD = cal.get(Calendar.DAY_OF_MONTH);
        SM = cal.get(Calendar.MONTH);
        SY = cal.get(Calendar.YEAR);
        SMin = cal.get(Calendar.MINUTE);
        SH = cal.get(Calendar.HOUR_OF_DAY);

        start_time.setText(DateFormat.format(time_format, cal));
        // The date label's pattern comes from the date_format resource through the shared helper.
        start_date.setText(DateFormat.format(getString(R.string.date_format), cal));
    }

}
