/*
 * Lets the user set any one of three linked dates (the menstr date, the consept date and the pdr
 * date), or a week-and-day term, and keeps the others in step before saving to the SETT table.
 * Each date is held both as a millisecond field and as a year, zero-based month and day triple,
 * and the triples seed the date pickers. setStart takes one date as the anchor and derives the
 * other two at fixed offsets of 14 and 266 days, so the menstr and pdr dates end 280 days apart.
 * calculation then turns the menstr date into the term shown in date3, and the apply button writes
 * the menstr and pdr dates back and returns to MainActivity.
 */
package com.sellevan.pregnancy;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PDR extends AppCompatActivity {
    public Toolbar toolbar;
    public DB db;
    public SQLiteDatabase database;
    /**
     * Current term, taken from the menstr date or from the picker dialog; week indexes str_weeks
     * and day indexes str_days, so day must stay within 0..6.
     */
    public int week = 0;
    public int day = 1;
    /**
     * Written as AUTOMATIC when the user applies.
     */
    public int vid = 0;
    public String[] str_days;
    public String[] str_weeks;

    /**
     * Uses the same yyyy-MM-dd pattern that the apply button writes, so stored values parse back.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Millisecond times of the three dates, rewritten together by every setStart call; apply saves
     * only menstr and pdr.
     */
    public long menstr = 0;
    public long consept = 0;
    public long pdr = 0;
    public SharedPreferences sPref;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdr);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.preg_calc));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        // Used here only to raise the refresh flag on apply.
        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        str_weeks = getResources().getStringArray(R.array.weeks);
        str_days = getResources().getStringArray(R.array.days);
        //доступ к БД
        db = new DB(this);
        database = db.getWritableDatabase();
        // Only the first row of SETT is read; if the table is empty, no date is loaded and the
        // views keep their layout text.
        Cursor c = database.query("SETT", null, null, null, null, null, null);
        if (c.moveToFirst()) {
            Date date = null;
            // A missing or empty DATE_MENSTR leaves SY at 0, which setStart(0) treats as use the
            // current day.
            if (c.getString(c.getColumnIndex("DATE_MENSTR")) != null && !c.getString(c.getColumnIndex("DATE_MENSTR")).equals("")) {
                Date menstrDate = null;
                try {
                    // A parse failure is only logged; menstrDate stays null and the triple keeps
                    // its zeros.
                    menstrDate = dateFormat.parse(c.getString(c.getColumnIndex("DATE_MENSTR")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (menstrDate != null) {
                    Calendar tempCal = Calendar.getInstance();
                    tempCal.setTimeInMillis(menstrDate.getTime());
                    SY = tempCal.get(Calendar.YEAR);
                    SM = tempCal.get(Calendar.MONTH);
                    SD = tempCal.get(Calendar.DAY_OF_MONTH);
                }
            }
            // This fills the second triple, but setStart(0) below derives that triple afresh from
            // the menstr date, 280 days later.
            if (c.getString(c.getColumnIndex("DATE_PDR")) != null && !c.getString(c.getColumnIndex("DATE_PDR")).equals("")) {
                try {
                    date = dateFormat.parse(c.getString(c.getColumnIndex("DATE_PDR")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (date != null) {
                    Calendar tempCal = Calendar.getInstance();
                    tempCal.setTimeInMillis(date.getTime());
                    SY2 = tempCal.get(Calendar.YEAR);
                    SM2 = tempCal.get(Calendar.MONTH);
                    SD2 = tempCal.get(Calendar.DAY_OF_MONTH);
                }
            }
            // The menstr date is the anchor here, and calculation(1) then shows the term as of
            // today.
            setStart(0);
            calculation(1);
        }
        c.close();

        //начальные установки даты
        LinearLayout l1 = (LinearLayout) findViewById(R.id.ll1);
        l1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // устанавливаем дату DatePickerDialog
                DatePickerDialog tpd = new DatePickerDialog(PDR.this, myCallBackSD, SY, SM, SD);
                tpd.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                Calendar temp = Calendar.getInstance();
                temp.add(Calendar.DATE, -280);
                tpd.getDatePicker().setMinDate(temp.getTimeInMillis());
                tpd.show();
            }
        });

        LinearLayout l2 = (LinearLayout) findViewById(R.id.ll2);
        l2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // устанавливаем дату DatePickerDialog
                DatePickerDialog tpd = new DatePickerDialog(PDR.this, myCallBackSD2, SY2, SM2, SD2);
                Calendar temp = Calendar.getInstance();
                temp.add(Calendar.DATE, 7 * 40);
                tpd.getDatePicker().setMaxDate(temp.getTimeInMillis());
                tpd.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
                tpd.show();

            }
        });

        LinearLayout l4 = (LinearLayout) findViewById(R.id.ll4);
        l4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // устанавливаем дату DatePickerDialog
                DatePickerDialog tpd = new DatePickerDialog(PDR.this, myCallBackSD3, SY3, SM3, SD3);
                tpd.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                Calendar temp = Calendar.getInstance();
                temp.add(Calendar.DATE, -266);
                tpd.getDatePicker().setMinDate(temp.getTimeInMillis());
                tpd.show();

            }
        });


        LinearLayout l3 = (LinearLayout) findViewById(R.id.ll3);
        l3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog();
            }
        });


        AppCompatButton ok_btn = (AppCompatButton) findViewById(R.id.apply);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only menstr and pdr are stored; consept is not saved and is rebuilt from them on
                // the next load.
                ContentValues cv = new ContentValues();
                cv.put("AUTOMATIC", vid);
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(menstr);
                cv.put("DATE_MENSTR", DateFormat.format("yyyy-MM-dd", date).toString());
                date.setTimeInMillis(pdr);
                cv.put("DATE_PDR", DateFormat.format("yyyy-MM-dd", date).toString());
                // The null where clause updates every row of SETT.
                database.update("SETT", cv, null, null);
                // commit writes synchronously, so the refresh flag is set before MainActivity
                // starts.
                sPref.edit().putBoolean("refresh", true).commit();
                finish();
                Intent intent = new Intent(PDR.this, MainActivity.class);
                // CLEAR_TOP removes any activities above an existing MainActivity so that it
                // returns to the top.
                intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK | intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home arrow is handled, yet every item is reported as consumed by
        // returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;

    }

    /**
     * When num is 1, week and day are derived from menstr. Any other value takes them from the
     * dialog, moves the pdr date to match, and re-anchors on it.
     */
    public void calculation(int num) {
        String s = " - ";
        if (num == 1) {
            Calendar today = Calendar.getInstance();
            // Counting from midnight today gives whole days for a menstr time set at midnight; a
            // menstr 45 days earlier gives week 6, day 3. The added hour keeps a day shortened by
            // a daylight-saving change whole.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            long days = today.getTimeInMillis() - menstr;
            days = TimeUnit.MILLISECONDS.toDays(days + TimeUnit.HOURS.toMillis(1));
            week = (int) days / 7;
            day = (int) (days % 7);

            TextView mTV = (TextView) findViewById(R.id.date3);
            // Outside 0..42, for example when a future menstr gives a negative week, the text
            // stays " - ".
            if (week >= 0 && week <= 42)
                s = str_weeks[week] + " " + str_days[day];
            mTV.setText(s);

        } else {
                TextView mTV = (TextView) findViewById(R.id.date3);
            if (week >= 0 && week <= 42)
                s = str_weeks[week] + " " + str_days[day];
            mTV.setText(s);
            Calendar c = Calendar.getInstance();
            // The pdr date lies 280 days after the term's start, so it is 280 minus the elapsed
            // days ahead; week 10 day 2 puts it 280 - 72 = 208 days from now.
            c.add(Calendar.DATE, 280 - week * 7 - day);
            SD2 = c.get(Calendar.DAY_OF_MONTH);
            SM2 = c.get(Calendar.MONTH);
            SY2 = c.get(Calendar.YEAR);
            // The pdr date becomes the anchor, and setStart rebuilds the other two dates from it.
            setStart(1);
        }
    }
    /**
     * Each callback stores the picked triple and makes it the anchor (SD for menstr with 0, SD2
     * for pdr with 1, SD3 for consept with 2), then recomputes the term.
     */
    public DatePickerDialog.OnDateSetListener myCallBackSD = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            SY = year;
            SM = monthOfYear;
            SD = dayOfMonth;
            setStart(0);
            calculation(1);
        }
    };
    public DatePickerDialog.OnDateSetListener myCallBackSD2 = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            SY2 = year;
            SM2 = monthOfYear;
            SD2 = dayOfMonth;
            setStart(1);
            calculation(1);
        }
    };
    public DatePickerDialog.OnDateSetListener myCallBackSD3 = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            SY3 = year;
            SM3 = monthOfYear;
            SD3 = dayOfMonth;
            setStart(2);
            calculation(1);
        }
    };

    /**
     * Builds a week and day picker seeded with the current term; OK copies the values back and
     * calls calculation(2), while Cancel changes nothing.
     */
    public void dialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.srok_pregnancy));
        LinearLayout LL = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_pdr, null);

        final NumberPicker w = (NumberPicker) LL.findViewById(R.id.w);

        w.setMinValue(0);
        w.setMaxValue(42);

        // For these ranges, setDisplayedValues needs at least 43 week labels and 7 day labels, or
        // the picker throws.
        w.setDisplayedValues(str_weeks);
        w.setValue(week);


        final NumberPicker d = (NumberPicker) LL.findViewById(R.id.d);
        d.setMinValue(0);
        d.setMaxValue(6);
        d.setDisplayedValues(str_days);
        d.setValue(day);

        builder.setView(LL);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                day = d.getValue();
                week = w.getValue();
                calculation(2);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.create().show();
    }

    /**
     * Year, zero-based month and day of the menstr (SD..), pdr (SD2..) and consept (SD3..) dates;
     * a year of 0 means not set yet.
     */
    public int SD = 0, SM = 0, SY = 0, SD2 = 0, SM2 = 0, SY2 = 0, SD3 = 0, SM3 = 0, SY3 = 0;


    /**
     * v picks the anchor: 0 for menstr, 1 for pdr, anything else for consept. The anchor triple,
     * or the current moment when its year is 0, is built into c and its triple renormalised; c is
     * then moved by 14, 266 or 280 days to fill the other triples, millisecond fields and views.
     */
    public void setStart(int v) {
        TextView mTV;
        Calendar c = Calendar.getInstance();
        if (v == 0) {
            if (SY != 0)
                c.set(SY, SM, SD, 0, 0, 0);
            c.set(c.MILLISECOND, 0);
            SD = c.get(Calendar.DAY_OF_MONTH);
            SM = c.get(Calendar.MONTH);
            SY = c.get(Calendar.YEAR);
            menstr = c.getTimeInMillis();
            mTV = (TextView) findViewById(R.id.date);
            mTV.setText(DateFormat.format(getString(R.string.date_format), c));

            // Moving 14 days on gives the consept date, and 266 more gives the pdr date, 280 days
            // after the anchor.
            c.add(Calendar.DATE, 14);
            SD3 = c.get(Calendar.DAY_OF_MONTH);
            SM3 = c.get(Calendar.MONTH);
            SY3 = c.get(Calendar.YEAR);

            consept = c.getTimeInMillis();
            mTV = (TextView) findViewById(R.id.date4);
            mTV.setText(DateFormat.format(getString(R.string.date_format), c));
            c.add(Calendar.DATE, 266);
            SD2 = c.get(Calendar.DAY_OF_MONTH);
            SM2 = c.get(Calendar.MONTH);
            SY2 = c.get(Calendar.YEAR);

            pdr = c.getTimeInMillis();
            // This view's text is set by the shared setText at the end, while c still holds the
            // pdr date.
            mTV = (TextView) findViewById(R.id.date2);
        } else {
            if (v == 1) {
                if (SY2 != 0)
                    c.set(SY2, SM2, SD2, 0, 0, 0);
                SD2 = c.get(Calendar.DAY_OF_MONTH);
                SM2 = c.get(Calendar.MONTH);
                SY2 = c.get(Calendar.YEAR);
                c.set(c.MILLISECOND, 0);
                pdr = c.getTimeInMillis();
                mTV = (TextView) findViewById(R.id.date2);
                mTV.setText(DateFormat.format(getString(R.string.date_format), c));
                // Stepping back 266 days and then 14 mirrors branch 0 in reverse.
                c.add(Calendar.DATE, -266);
                SD3 = c.get(Calendar.DAY_OF_MONTH);
                SM3 = c.get(Calendar.MONTH);
                SY3 = c.get(Calendar.YEAR);
                consept = c.getTimeInMillis();
                mTV = (TextView) findViewById(R.id.date4);
                mTV.setText(DateFormat.format(getString(R.string.date_format), c));
                c.add(Calendar.DATE, -14);
                SD = c.get(Calendar.DAY_OF_MONTH);
                SM = c.get(Calendar.MONTH);
                SY = c.get(Calendar.YEAR);
                menstr = c.getTimeInMillis();
                // The shared setText below shows c, which is now the menstr date.
                mTV = (TextView) findViewById(R.id.date);
            } else {
                if (SY3 != 0)
                    c.set(SY3, SM3, SD3, 0, 0, 0);
                SD3 = c.get(Calendar.DAY_OF_MONTH);
                SM3 = c.get(Calendar.MONTH);
                SY3 = c.get(Calendar.YEAR);
                c.set(c.MILLISECOND, 0);
                consept = c.getTimeInMillis();
                mTV = (TextView) findViewById(R.id.date4);
                mTV.setText(DateFormat.format(getString(R.string.date_format), c));
                // Moves forward 266 days to pdr, then back 280 to land 14 days before the consept
                // date.
                c.add(Calendar.DATE, 266);
                SD2 = c.get(Calendar.DAY_OF_MONTH);
                SM2 = c.get(Calendar.MONTH);
                SY2 = c.get(Calendar.YEAR);

                pdr = c.getTimeInMillis();
                mTV = (TextView) findViewById(R.id.date2);
                mTV.setText(DateFormat.format(getString(R.string.date_format), c));
                c.add(Calendar.DATE, -280);
                SD = c.get(Calendar.DAY_OF_MONTH);
                SM = c.get(Calendar.MONTH);
                SY = c.get(Calendar.YEAR);
                menstr = c.getTimeInMillis();
                mTV = (TextView) findViewById(R.id.date);
            }
        }
        // Writes whichever date each branch left last in mTV and c.
        mTV.setText(DateFormat.format(getString(R.string.date_format), c));

    }
}
