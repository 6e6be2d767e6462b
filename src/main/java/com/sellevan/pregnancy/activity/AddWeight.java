/*
 * Adds a new weight-and-height diary entry or edits an existing one, with a date and time picked
 * by the user. onCreate loads starting values from preferences or from the DIARY row named by the
 * intent's id. It then shows metric or imperial number pickers depending on the "unit_w"
 * preference. Date and time changes flow through the two dialog callbacks into the
 * SD/SM/SY/SH/SMin fields and setStart. Save reads the pickers back into centimetres and the base
 * weight unit, stores them as the next defaults, and inserts or updates a DIARY row with the pair
 * as Gson JSON.
 */
package com.sellevan.pregnancy.activity;

import android.app.DatePickerDialog;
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
import android.widget.LinearLayout;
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
import com.sellevan.pregnancy.other.Converter;
import com.sellevan.pregnancy.type.TypeWeight;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AddWeight extends AppCompatActivity {
    public DB db;
    public SQLiteDatabase database;
    public Toolbar toolbar;
    public TextView start_date,start_time;
    /**
     * Date and time parts of the entry, kept in Calendar terms, so SM is the zero-based month.
     * While SY is 0, setStart treats the date as unset and fills all five fields from the current
     * clock.
     */
    public int SD = 0;
    public int SM = 0;
    public int SY = 0;
    public int SH = 0;
    public int SMin = 0;
    /**
     * Chosen once in onCreate from the device's 24-hour setting and used by setStart for the time
     * label.
     */
    public String time_format;
    /**
     * Stays 0 for a new entry; a nonzero value makes save update that DIARY row instead of
     * inserting.
     */
    public int id;
    public SharedPreferences sp;
    public int sel = -1;
    /**
     * Starting weight and height. They are replaced by the "we"/"he" preferences and then, when
     * editing, by the stored row. h is treated as centimetres, since the imperial branch divides
     * it by 2.54.
     */
    public float w = 55;
    public float h = 60;
    public Gson gson;
    public Type type_weight;
    /**
     * Only the pickers of the active unit system are looked up in onCreate; the other set stays
     * null, so save must take the same unit branch.
     */
    public NumberPicker np;
    public NumberPicker np9;
    public NumberPicker np5;
    public NumberPicker np6;
    public NumberPicker np2;
    public NumberPicker np3;
    public NumberPicker np4;
    public NumberPicker np7;
    public NumberPicker np8;
    public Bundle bu;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.add_weight);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.weight_belly));

        start_date = (TextView) findViewById(R.id.date);
        start_time = (TextView) findViewById(R.id.time);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Last saved values, written by save, so a new entry starts from the previous measurement.
        w = sp.getFloat("we",55);
        h = sp.getFloat("he",60);

        gson = new Gson();
        // Type token that lets Gson decode the TITLE column back into a TypeWeight.
        type_weight = new TypeToken<TypeWeight>(){}.getType();

        db = new DB(this);
        database = db.getWritableDatabase();
        if (DateFormat.is24HourFormat(AddWeight.this)) time_format= "kk:mm";
        else time_format= "hh:mm a";

        start_time.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both dialogs open on the current fields; the chosen values come back through
                // myCallBackTS and myCallBackSD.
                new TimePickerDialog(AddWeight.this, myCallBackTS, SH, SMin, DateFormat.is24HourFormat(AddWeight.this)).show();
            }
        });
        start_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(AddWeight.this, myCallBackSD, SY, SM, SD).show();
            }
        });

        // Three cases: a nonzero "id" extra edits that row; extras without an id start a new entry
        // on the given day; no extras leave everything 0, which setStart turns into now.
        if (getIntent().getExtras()!=null)
        {
            bu = getIntent().getExtras();
            if (bu.getInt("id")!=0)
            {
                Cursor c;
                TextView delete = (TextView) findViewById(R.id.delete);
                delete.setVisibility(View.VISIBLE);

                id = bu.getInt("id");
                // The TITLE column of the row holds the JSON of the weight/height pair, and
                // TIMESTAMP holds epoch milliseconds.
                c = database.query("DIARY", null, " id="+bu.getInt("id"), null, null, null, null);
                // If no row matches, w, h and the date fields keep their defaults, and the zero
                // year makes setStart fall back to now.
                if (c.moveToFirst()) {
                    TypeWeight weight = gson.fromJson(c.getString(c.getColumnIndex("TITLE")),type_weight);
                    h = weight.h;
                    w = weight.w;

                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(c.getLong(c.getColumnIndex("TIMESTAMP")));
                    SD = cal.get(Calendar.DATE);
                    SM = cal.get(Calendar.MONTH);
                    SY = cal.get(Calendar.YEAR);
                    SMin = cal.get(Calendar.MINUTE);
                    SH = cal.get(Calendar.HOUR_OF_DAY);
                }
                c.close();
            }
            else {
                Calendar calendar = Calendar.getInstance();

                // Bundle.getInt returns 0 for a missing key, so a missing "y" also leads setStart
                // to use today. The clock time is always the current one.
                SD = bu.getInt("d");
                SM = bu.getInt("m");
                SY = bu.getInt("y");
                SMin = calendar.get(Calendar.MINUTE);
                SH = calendar.get(Calendar.HOUR_OF_DAY);
            }
        }

        // Must run after the fields are set: it normalises them and fills both labels.
        setStart();

        // 0 selects the metric pickers and hides the imperial rows; any other value does the
        // reverse.
        if (sp.getInt("unit_w",0)==0)
        {
            LinearLayout eh = (LinearLayout) findViewById(R.id.english_height);
            eh.setVisibility(View.GONE);
            LinearLayout ew = (LinearLayout) findViewById(R.id.english_weight);
            ew.setVisibility(View.GONE);

            np = (NumberPicker) findViewById(R.id.numberPicker);
            np.setMaxValue(150);
            np.setMinValue(30);
            np.setValue(Math.round(h * 10) / 10);

            np9 = (NumberPicker) findViewById(R.id.numberPicker9);
            np9.setMaxValue(9);
            np9.setMinValue(0);
            // Tenths digit of the height, rounded with the whole number. For example, h = 65.4
            // gives 654 tenths, so 65 on np and 4 on np9; h = 65.96 gives 66 and 0.
            np9.setValue(Math.round(h * 10) % 10);

            np5 = (NumberPicker) findViewById(R.id.numberPicker5);
            np5.setMaxValue(200);
            np5.setMinValue(30);
            np5.setValue(Math.round(w * 10) / 10);

            np6 = (NumberPicker) findViewById(R.id.numberPicker6);
            np6.setMaxValue(9);
            np6.setMinValue(0);
            np6.setValue(Math.round(w * 10) % 10);
        }
        else {
            LinearLayout ent_height = (LinearLayout) findViewById(R.id.metric_height);
            ent_height.setVisibility(View.GONE);
            LinearLayout ent_weight = (LinearLayout) findViewById(R.id.metric_weight);
            ent_weight.setVisibility(View.GONE);

            np7 = (NumberPicker) findViewById(R.id.numberPicker7);
            // Weight is multiplied by Converter.k for these pickers; save divides by the same
            // value, so the two steps are inverses apart from tenth-place rounding.
            float pounds = w *Converter.k;
            np7.setMaxValue(450);
            np7.setMinValue(60);
            np7.setValue(Math.round(pounds * 10) / 10);

            np8 = (NumberPicker) findViewById(R.id.numberPicker8);
            np8.setMaxValue(9);
            np8.setMinValue(0);
            np8.setValue(Math.round(pounds * 10) % 10);

            // Worked case h = 60: 60 / 2.54 = 23.62 in, taken to tenths as 23.6, so 1 ft. The
            // remaining 11.6 in give 11 on np3 and round(6.0) = 6 on np4.
            float inch = Math.round(h /Converter.k_in * 10) / 10f;
            int feet = (int) (inch / Converter.k_ft);
            np2 = (NumberPicker) findViewById(R.id.numberPicker2);
            np2.setMaxValue(7);
            np2.setMinValue(0);
            np2.setValue(feet);

            inch = inch - feet * Converter.k_ft;
            np3 = (NumberPicker) findViewById(R.id.numberPicker3);
            np3.setMaxValue(11);
            np3.setMinValue(0);
            np3.setValue((int) inch);

            np4 = (NumberPicker) findViewById(R.id.numberPicker4);
            np4.setMaxValue(9);
            np4.setMinValue(0);
            np4.setValue(Math.round((inch-(int)inch)*10));
        }

        TextView cancel = (TextView) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView del = (TextView) findViewById(R.id.delete);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes by the id from the extras. The delete button is made visible only in the
                // edit branch above.
                database.delete("DIARY", "id=" + bu.getInt("id"), null);
                finish();
            }
        });

        TextView save = (TextView) findViewById(R.id.save);
        save.setTextColor(ContextCompat.getColor(this,R.color.colorAccent));
        save.setEnabled(true);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These locals shadow the fields, so the fields keep their loaded values.
                float h, w;
                if (sp.getInt("unit_w", 0) == 0) {
                    // Metric: the whole number plus tenths/10, e.g. 65 and 4 give 65.4.
                    float ht = np.getValue();
                    float ht2 = np9.getValue() / 10f;
                    h = ht + ht2;
                    float wt = np5.getValue();
                    float wt2 = np6.getValue() / 10f;
                    w = wt + wt2;
                } else {
                    // Imperial back to centimetres. Continuing 1 ft 11 in and 6 tenths: 23.6 in ×
                    // 2.54 = 59.944, so a round trip can shift the value slightly.
                    int ft = np2.getValue();
                    int it = np3.getValue();
                    float all_in = ft * Converter.k_ft + it;
                    float all_in2 = np4.getValue() / 10f;
                    all_in = all_in + all_in2;
                    h = all_in * Converter.k_in;

                    float lb = np7.getValue();
                    float lb2 = np8.getValue() / 10f;
                    lb = lb + lb2;
                    w = lb / Converter.k;
                }

                // Stored as the defaults that onCreate reads for the next entry.
                sp.edit().putFloat("he", h).commit();
                sp.edit().putFloat("we", w).commit();

                Calendar calendar = Calendar.getInstance();
                // Only year to minute are set, so seconds and milliseconds come from the moment of
                // saving.
                calendar.set(SY, SM, SD, SH, SMin);
                TypeWeight weight = new TypeWeight(w, h);
                ContentValues contentValues = new ContentValues();
                contentValues.put("TITLE", gson.toJson(weight));
                contentValues.put("TIMESTAMP", calendar.getTimeInMillis());
                // DAT keeps a formatted copy of the same moment next to TIMESTAMP. VID is always 5
                // for rows written here, and no notification is set.
                contentValues.put("DAT", DateFormat.format("dd.MM.yyyy kk:mm", calendar).toString());
                contentValues.put("NOTIFI", 0);
                contentValues.put("VID", 5);
                contentValues.put("TIME_NOTIFI", 0);

                // A new entry inserts; an existing one rewrites its own row by id.
                if (id==0) {
                    database.insert("DIARY", null, contentValues);
                } else
                {
                    database.update("DIARY", contentValues, "id=" + id, null);
                }

                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow closes the screen. Every item is reported as handled.
        if (item.getItemId() == android.R.id.home) finish();
        return true;
    }

    public TimePickerDialog.OnTimeSetListener myCallBackTS = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view,int hour, int minute) {
            // Both callbacks store the picked parts and call setStart so the labels refresh.
            SH = hour;
            SMin = minute;

            setStart();
        }
    };

    public DatePickerDialog.OnDateSetListener myCallBackSD = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            SY = year;
            SM = monthOfYear;
            SD = dayOfMonth;

            setStart();
        }
    };

    /**
     * Builds a Calendar from the five fields, or from now while SY is 0. It then writes every part
     * back, so lenient Calendar rollover and first-time defaults land in the fields before the
     * labels are drawn.
     */
    public void setStart()
    {
            Calendar calendar = Calendar.getInstance();
            if (SY != 0)
                calendar.set(SY, SM, SD, SH, SMin);
            SD = calendar.get(Calendar.DATE);
            SM = calendar.get(Calendar.MONTH);
            SY = calendar.get(Calendar.YEAR);
            SMin = calendar.get(Calendar.MINUTE);
            SH = calendar.get(Calendar.HOUR_OF_DAY);

            start_time.setText(DateFormat.format(time_format, calendar));

            // The date label's pattern comes from a string resource, so it can differ per locale.
            String myFormat = getString(R.string.date_format);
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat);

            start_date.setText(sdf.format(calendar.getTime()));
    }
}
