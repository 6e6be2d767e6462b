/*
 * Lets the user create or edit a diary entry for a pill intake: a pill chosen from a chip list
 * built from the SPR table, a dose and unit, the intake date and time, and an optional reminder.
 * The intake moment lives in SY/SM/SD/SH/SMin and the reminder in SY2…SMin2 or an offset index in
 * sel2. Picker callbacks and dialogs write these shared fields and redraw their labels through
 * setStart and setStart2. onCreate fills the fields from an existing DIARY row or from intent
 * extras, and onStart rebuilds the chip list each time the screen returns. Save serializes a
 * TypePill to JSON and inserts or updates the DIARY row.
 */
package com.sellevan.pregnancy.activity;

import com.sellevan.pregnancy.other.ToolbarHelper;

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
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.adroitandroid.chipcloud.ChipCloud;
import com.adroitandroid.chipcloud.ChipListener;
import com.adroitandroid.chipcloud.FlowLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.type.TypeNotifiPill;
import com.sellevan.pregnancy.type.TypePill;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Every field is public and shared by lifecycle methods, dialogs and anonymous listeners, so a
 * listener reads whatever value is current when it fires, not the value at the time it was
 * attached.
 */
public class AddPill extends AppCompatActivity {
    public DB db;
    public SQLiteDatabase database;
    public TextView start_date, start_date2, date, time_notifi, start_time, start_time2, start_time3, quant, quant2, no_notifi;
    public String time_format, source;
    public Toolbar toolbar;
    /**
     * sel indexes spr_ids/spr_name, and sel2 indexes arr_time/offset_minutes; -1
     * means nothing chosen. Months are zero-based, as in Calendar. SY of 0 makes setStart use the
     * current moment, and SY2 of 0 marks no reminder. val and unit index arr_val and arr_unit. id
     * is the DIARY row being edited, or 0 for a new entry. radio 0 means offset mode and 1 means
     * exact date mode.
     */
    public int sel=-1, sel2=-1, SD=0, SM=0, SY=0, SMin=0, SH=0, SD2=0,SM2=0, SY2=0,SMin2=0,SH2=0,SD3=0,SM3=0, SY3=0,
            SMin3 = 0, SH3 = 12, unit=0, val=0, unit2=0, val2=0, id = 0, radio = 0, p=0, per=0;
    /**
     * Parallel lists rebuilt by load_spr: the same index in both refers to one SPR row, which lets
     * the chip index in sel be turned into a pill id through spr_ids.
     */
    public ArrayList<String> spr_name = new ArrayList<String>();
    public ArrayList<Integer> spr_ids = new ArrayList<Integer>();
    public ChipCloud chipCloud;
    public String[] arr_unit, arr_val, arr_names, arr_period, arr_time;
    /**
     * Offset in minutes for each label in arr_time at the same index.
     */
    public int[] offset_minutes;
    public Bundle bu;
    /**
     * Stays false until the first onStart ends, so onStart can tell the first start from a return
     * to the screen.
     */
    public boolean one = false;
    public Gson gson;
    /**
     * Gson type tokens used to parse TypePill JSON from the DIARY TITLE column and from the source
     * extra.
     */
    public Type type_pill, type_notifi;
    public MenuItem favoriteItem;

    /**
     * The intake time picker stores the hour and minute, then setStart normalizes them and redraws
     * both intake labels.
     */
    public TimePickerDialog.OnTimeSetListener myCallBackTS = new TimePickerDialog.OnTimeSetListener(){

        public void onTimeSet(TimePicker view, int hourOfDay,
                              int minute) {
            SH = hourOfDay;
            SMin = minute;
            setStart();
        }
    };

    /**
     * DatePicker months are zero-based, like Calendar.MONTH, so the value is stored without
     * shifting.
     */
    public DatePickerDialog.OnDateSetListener myCallBackSD = new DatePickerDialog.OnDateSetListener(){

        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            SY = year;
            SM = monthOfYear;
            SD = dayOfMonth;
            setStart();
        }
    };


    /**
     * The reminder time picker inside the reminder dialog; setStart2 redraws the dialog's own
     * labels.
     */
    public TimePickerDialog.OnTimeSetListener myCallBackTS2 = new TimePickerDialog.OnTimeSetListener(){

        public void onTimeSet(TimePicker view, int hourOfDay,
                              int minute) {
            SH2 = hourOfDay;
            SMin2 = minute;
            setStart2();
        }
    };

    public DatePickerDialog.OnDateSetListener myCallBackSD2 = new DatePickerDialog.OnDateSetListener(){

        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            SY2 = year;
            SM2 = monthOfYear;
            SD2 = dayOfMonth;
            setStart2();
        }
    };

    /**
     * c keeps the current time of day, so only the chosen date is shown in the date label.
     */
    public DatePickerDialog.OnDateSetListener myCallBackSD3 = new DatePickerDialog.OnDateSetListener(){

        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            Calendar c = Calendar.getInstance();
            c.set(year, monthOfYear, dayOfMonth);
            SY3 = year;
            SM3 = monthOfYear;
            SD3 = dayOfMonth;
            date.setText(DateFormat.format(getString(R.string.date_format), c));
        }
    };

    /**
     * Only hour and minute are set on c, so the date part is today's and does not appear in the
     * time_format output.
     */
    public TimePickerDialog.OnTimeSetListener myCallBackTS3 = new TimePickerDialog.OnTimeSetListener(){

        public void onTimeSet(TimePicker view, int hourOfDay,
                              int minute) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            SH3 = hourOfDay;
            SMin3 = minute;
            start_time3.setText(DateFormat.format(time_format, c));
        }
    };

    /**
     * The save handler looks up spr_ids.get(sel), so save is enabled and drawn in the accent
     * colour only while a pill chip is chosen. This runs after every chip change and at the end of
     * onStart.
     */
    public void check_sel() {
        if(sel == -1) {
            ((TextView) findViewById(R.id.save)).setTextColor(ContextCompat.getColor(this, R.color.md_grey_400));
            ((TextView) findViewById(R.id.save)).setEnabled(false);
        } else {
            ((TextView) findViewById(R.id.save)).setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            ((TextView) findViewById(R.id.save)).setEnabled(true);
        }
    }

    /**
     * Builds the reminder dialog in one of two modes. With r1, an offset chip adds minutes to the
     * intake moment; with r2, an exact date and time come from pickers. The shared fields take the
     * result only when OK is pressed, except for the picker callbacks, which write SY2…SMin2 at
     * once.
     */
    public void dialog_notifi() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.notifi));

        final LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_notifi, null);

        final ChipCloud chipCloudTime = (ChipCloud) view.findViewById(R.id.chip_cloud);
        new ChipCloud.Configure()
                .chipCloud(chipCloudTime)
                .selectedColor(ContextCompat.getColor(AddPill.this, R.color.colorAccent))
                .selectedFontColor(ContextCompat.getColor(AddPill.this, R.color.white))
                .deselectedColor(ContextCompat.getColor(AddPill.this, R.color.md_grey_200))
                .deselectedFontColor(ContextCompat.getColor(AddPill.this, R.color.md_grey_700))
                .selectTransitionMS(500)
                .deselectTransitionMS(250)
                .labels(arr_time)
                .mode(ChipCloud.Mode.SINGLE)
                .allCaps(false)
                .gravity(FlowLayout.Gravity.CENTER)
                .textSize(getResources().getDimensionPixelSize(R.dimen.default_textsize))
                .verticalSpacing(getResources().getDimensionPixelSize(R.dimen.vertical_spacing))
                .minHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.min_horizontal_spacing))
                .chipListener(new ChipListener() {
                    @Override
                    public void chipSelected(int index) {
                        sel2 = index;
                    }

                    @Override
                    public void chipDeselected(int index) {
                        sel2 = -1;
                    }
                })
                .build();

        // Reselects the offset picked earlier, so reopening the dialog shows the previous choice.
        if(sel2 != -1) chipCloudTime.setSelectedChip(sel2);

        // These views are bound again on every call because the dialog is inflated anew, and
        // setStart2 and the picker callbacks write into whichever views these fields hold.
        start_date2 = (TextView) view.findViewById(R.id.date);
        start_time2 = (TextView) view.findViewById(R.id.time);

        // When SY2 is 0, this fills the reminder fields with the current moment, so the pickers
        // open there; Cancel or Back puts the "no reminder" mark back.
        final boolean none = SY2 == 0;
        setStart2();

        // cl is captured by the OK handler. SY2 is non-zero after setStart2, so cl starts at the
        // reminder moment.
        final Calendar cl = Calendar.getInstance();
        if(SY2!=0) cl.set(SY2,SM2,SD2,SH2,SMin2);

        start_time2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(AddPill.this, myCallBackTS2,
                        SH2, SMin2, DateFormat.is24HourFormat(AddPill.this)).show();
            }
        });

        start_date2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(AddPill.this, myCallBackSD2,
                        SY2, SM2, SD2).show();
            }
        });

        // radio restores the last mode. Exact mode clears sel2 so that OK does not overwrite the
        // picked moment with an offset; offset[0] keeps the chip still shown selected.
        final int[] offset = {sel2};
        if(radio==0) {
            ((RadioButton) view.findViewById(R.id.r1)).setChecked(true);
            chipCloudTime.setVisibility(View.VISIBLE);
            ((LinearLayout)view.findViewById(R.id.date_time)).setVisibility(View.GONE);
        } else {
            ((RadioButton) view.findViewById(R.id.r2)).setChecked(true);
            sel2 = -1;
            chipCloudTime.setVisibility(View.GONE);
            ((LinearLayout)view.findViewById(R.id.date_time)).setVisibility(View.VISIBLE);
        }

        ((RadioButton) view.findViewById(R.id.r1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        // Switching back to offset mode takes back the chip still shown selected.
                        sel2 = offset[0];
                        chipCloudTime.setVisibility(View.VISIBLE);
                ((LinearLayout)view.findViewById(R.id.date_time)).setVisibility(View.GONE);
            }
                });
        ((RadioButton) view.findViewById(R.id.r2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving to exact mode drops the offset, so OK uses the picked date and time
                // instead.
                if (chipCloudTime.getVisibility() == View.VISIBLE) offset[0] = sel2;
                sel2 = -1;
                chipCloudTime.setVisibility(View.GONE);
                        ((LinearLayout)view.findViewById(R.id.date_time)).setVisibility(View.VISIBLE);
            }
                });

        adb.setView(view);
        adb.setNeutralButton(getString(R.string.clear), new DialogInterface.OnClickListener() {

            // Clearing sets SY2 to 0. On save, cal2 is then built in year 0, which is negative in
            // epoch milliseconds, so NOTIFI is stored as 0.
            public void onClick(DialogInterface dialog, int which) {
                SY2=0;
                sel2 = -1;
                radio = 0;
                time_notifi.setText(getString(R.string.not_notifi));
            }
        });
        adb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The mode is read from the radio state at the moment OK is pressed.
                radio = ((RadioButton) view.findViewById(R.id.r2)).isChecked()?1:0;
                // Offset mode copies the intake moment and adds minutes. For intake 9:00 with sel2
                // = 2, SMin2 = 0 + 120 = 120; Calendar rolls that over to 11:00 when cl is set,
                // and index 11 (1440) moves the reminder to the next day.
                if(sel2 != -1) {
                    SY2 = SY;SM2=SM;SD2=SD;SH2=SH;SMin2=SMin;
                    SMin2 += offset_minutes[sel2];
                }
                if (SY2 != 0) {
                    cl.set(SY2, SM2, SD2, SH2, SMin2);
                }
                // The label joins the date format, three spaces and the time format.
                time_notifi.setText(DateFormat.format(getString(R.string.date_format) + "   " + time_format, cl));
            }
        });
        adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (none) SY2 = 0;
            }
        });
        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                if (none) SY2 = 0;
            }
        });
        adb.create().show();
    }

    /**
     * With f 0 the dialog edits val/unit and the quant label; with any other f it edits val2/unit2
     * and quant2. The pickers work on indices, so NumberPicker needs arr_unit to hold at least 7
     * entries (0..6) and arr_val at least 15 (0..14), or setDisplayedValues throws.
     */
    public void dialog_quant(final int f) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.select_val));

        final LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.pill_unit, null);

        NumberPicker unit_picker = (NumberPicker) view.findViewById(R.id.unit_pill);
        unit_picker.setMinValue(0);
        unit_picker.setMaxValue(6);
        unit_picker.setDisplayedValues(arr_unit);
        unit_picker.setValue(f==0?unit:unit2);

        NumberPicker val_picker = (NumberPicker) view.findViewById(R.id.val);
        val_picker.setMinValue(0);
        val_picker.setMaxValue(14);
        val_picker.setDisplayedValues(arr_val);
        val_picker.setValue(f==0?val:val2);

        adb.setView(view);
        adb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if(f==0) {
                    // Only indices are stored; the label joins the two strings, so val 2 with unit
                    // 1 shows arr_val[2] + " " + arr_unit[1].
                    val = val_picker.getValue();
                    unit = unit_picker.getValue();
                    quant.setText(arr_val[val]+" "+arr_unit[unit]);
                } else {
                    val2 = val_picker.getValue();
                    unit2 = unit_picker.getValue();
                    quant2.setText(arr_val[val2]+" "+arr_unit[unit2]);
                }
            }
        });
        adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {}
        });
        adb.create().show();
    }

    /**
     * Both lists are cleared first because this runs in onCreate and in every onStart, so entries
     * would otherwise pile up.
     */
    public void load_spr() {
        spr_ids.clear();
        spr_name.clear();

        // With a null projection, column 0 is read as the id and column 2 as the name, by their
        // position in the table; rows come sorted by NAME, which fixes the chip order.
        Cursor c = database.query("SPR", null, "VID=1", null, null, null, "NAME");
        if (c.moveToFirst()) {
            do {
                spr_name.add(c.getString(2));
                spr_ids.add(c.getInt(0));
            } while (c.moveToNext());
        }
        c.close();

        // The array copy feeds ChipCloud. An empty table gives no chips, so sel stays -1 and save
        // stays disabled.
        arr_names = new String[spr_name.size()];
        for(int i=0; i<spr_name.size(); i++) {
            arr_names[i] = spr_name.get(i);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_pill);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper.setupToolbar(this, toolbar, true, false, R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.pill));

        gson = new Gson();
        type_pill = new TypeToken<TypePill>() {}.getType();
        type_notifi = new TypeToken<TypeNotifiPill>() {}.getType();

        ((TextView) findViewById(R.id.edit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens EditSpr with vid 1, the same VID value load_spr filters on; when control
                // comes back, onStart reloads the list.
                Bundle bu = new Bundle();
                bu.putInt("vid", 1);
                Intent intent = new Intent(AddPill.this, EditSpr.class);
                intent.putExtras(bu);
                startActivity(intent);
            }
        });

        arr_unit = getResources().getStringArray(R.array.unit_pill);
        arr_val = getResources().getStringArray(R.array.val_pill);
        arr_period = getResources().getStringArray(R.array.period);
        // Labels for the reminder offsets: 30 minutes, then hours 1–9, 12 and 24.
        arr_time = new String[12];
        arr_time[0] = 30 + getString(R.string.min);
        arr_time[1] = 1 + getString(R.string.h);
        arr_time[2] = 2 + getString(R.string.h);
        arr_time[3] = 3 + getString(R.string.h);
        arr_time[4] = 4 + getString(R.string.h);
        arr_time[5] = 5 + getString(R.string.h);
        arr_time[6] = 6 + getString(R.string.h);
        arr_time[7] = 7 + getString(R.string.h);
        arr_time[8] = 8 + getString(R.string.h);
        arr_time[9] = 9 + getString(R.string.h);
        arr_time[10] = 12 + getString(R.string.h);
        arr_time[11] = 24 + getString(R.string.h);

        // Same order as the labels. Index i is the label's length in minutes, for example index
        // 10, "12 h", is 720.
        offset_minutes = new int[12];
        offset_minutes[0] = 30;
        offset_minutes[1] = 60;
        offset_minutes[2] = 120;
        offset_minutes[3] = 180;
        offset_minutes[4] = 240;
        offset_minutes[5] = 300;
        offset_minutes[6] = 360;
        offset_minutes[7] = 420;
        offset_minutes[8] = 480;
        offset_minutes[9] = 540;
        offset_minutes[10] = 720;
        offset_minutes[11] = 1440;

        // These must be bound before setStart runs below, since it writes into them.
        start_date = (TextView) findViewById(R.id.date);
        start_time = (TextView) findViewById(R.id.time);
        
        db = new DB(this);
        database = db.getWritableDatabase();

        chipCloud = (ChipCloud) findViewById(R.id.chip_cloud);
        time_notifi = (TextView) findViewById(R.id.time_notifi);

        // Picks a 24-hour or a 12-hour pattern with an AM/PM marker to match the system setting;
        // every time label uses it.
        time_format = android.text.format.DateFormat.is24HourFormat(this)?"kk:mm":"hh:mm a";

        // Must run before the extras are read, because sel is derived through spr_ids.indexOf.
        load_spr();

        if(getIntent().getExtras() != null) {
            bu = getIntent().getExtras();
            // A non-zero id means an existing entry is being edited, so delete is shown and the
            // row's TITLE column is parsed as TypePill JSON.
            if(bu.getInt("id")!=0) {
                ((TextView) findViewById(R.id.delete)).setVisibility(View.VISIBLE);

                id = bu.getInt("id");
                Cursor c = database.query("DIARY", null, " id=" + bu.getInt("id"), null, null, null, null);

                if (c.moveToFirst()) {
                    TypePill t = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), type_pill);
                    // indexOf gives -1 when the stored pill id is no longer in the list, which
                    // leaves save disabled.
                    sel = spr_ids.indexOf(t.id_pill);
                    val = t.doza;
                    unit = t.unit;

                    Calendar cal = Calendar.getInstance();
                    // TIMESTAMP holds the intake moment in epoch milliseconds, split here into the
                    // intake fields.
                    cal.setTimeInMillis(c.getLong(c.getColumnIndex("TIMESTAMP")));
                    SD = cal.get(Calendar.DAY_OF_MONTH);
                    SM = cal.get(Calendar.MONTH);
                    SY = cal.get(Calendar.YEAR);
                    SMin = cal.get(Calendar.MINUTE);
                    SH = cal.get(Calendar.HOUR_OF_DAY);
                    // Restores the reminder mode and the chosen offset chip for the next time the
                    // dialog opens.
                    radio = t.vid;
                    sel2 = t.vid_notifi;

                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTimeInMillis(t.timestamp);

                    // A timestamp of 0 or less means no reminder, and the reminder fields stay 0.
                    if(t.timestamp>0) {
                        time_notifi.setText(DateFormat.format(getString(R.string.date_format) + "   " + time_format, cal2));

                        SD2 = cal2.get(Calendar.DAY_OF_MONTH);
                        SM2 = cal2.get(Calendar.MONTH);
                        SY2 = cal2.get(Calendar.YEAR);
                        SMin2 = cal2.get(Calendar.MINUTE);
                        SH2 = cal2.get(Calendar.HOUR_OF_DAY);
                    }
                }
                c.close();
            } else {
                // For a new entry the date comes from the d/m/y extras, and m is used as a
                // zero-based month. A missing key reads as 0, and SY of 0 makes setStart use
                // today.
                Calendar cal = Calendar.getInstance();
                SD = bu.getInt("d");
                SM = bu.getInt("m");
                SY = bu.getInt("y");
                SMin = cal.get(Calendar.MINUTE);
                SH = cal.get(Calendar.HOUR_OF_DAY);
            }

            // A non-empty source holds TypePill JSON that prefills pill, dose and unit, taking
            // over any values read from the DIARY row.
            source = bu.getString("source");
            if(source!=null&&!source.equals("")) {
                TypePill t = gson.fromJson(source, type_pill);
                sel = spr_ids.indexOf(t.id_pill);
                val = t.doza;
                unit = t.unit;
            }
        }

        // Normalizes the intake fields, or fills them with now, and draws their labels.
        setStart();

        start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(AddPill.this, myCallBackTS,
                        SH, SMin, DateFormat.is24HourFormat(AddPill.this)).show();
            }
        });

        start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(AddPill.this, myCallBackSD,
                        SY, SM, SD).show();
            }
        });

        quant = (TextView) findViewById(R.id.quant);
        // val and unit are 0 unless they were prefilled above, so the label starts at the first
        // value and unit.
        quant.setText(arr_val[val]+" "+arr_unit[unit]);
        quant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_quant(0);
            }
        });

        ((TextView) findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes using the id from the extras; the button is shown only when that id is
                // non-zero.
                database.delete("DIARY", "id=" + bu.getInt("id"), null);
                finish();
            }
        });

        ((TextView) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.set leaves seconds and milliseconds at the current values, so both
                // stored moments carry the seconds of the save time.
                Calendar cal2 = Calendar.getInstance();
                cal2.set(SY2,SM2,SD2,SH2,SMin2);
                long time_not = cal2.getTimeInMillis();

                Calendar cal = Calendar.getInstance();
                cal.set(SY,SM,SD,SH,SMin);
                // TypePill stores the pill id, dose and unit indices, the reminder mode, the
                // offset index, and the reminder in milliseconds and as text.
                TypePill t = new TypePill(spr_ids.get(sel), val, unit, radio, sel2, time_not,
                        DateFormat.format("dd.MM.yyyy kk:mm", time_not).toString());

                ContentValues cv = new ContentValues();
                cv.put("TITLE", gson.toJson(t));
                cv.put("TIMESTAMP", cal.getTimeInMillis());
                cv.put("DAT", DateFormat.format("dd.MM.yyyy kk:mm", cal).toString());
                // NOTIFI is 1 only when the reminder moment is after the epoch; TIME_NOTIFI keeps
                // the raw milliseconds either way.
                cv.put("NOTIFI", time_not>0?1:0);
                cv.put("VID", 3);
                cv.put("TIME_NOTIFI", time_not);

                // id 0 adds a new row; any other id updates the row that was loaded in onCreate.
                if(id==0) {
                    database.insert("DIARY", null, cv);
                } else {
                    database.update("DIARY", cv, "id=" + id, null);
                }
                finish();
            }
        });

        ((TextView) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        time_notifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_notifi();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.edit_notifi, m);
        return true;
    }

    /**
     * A fresh intent carrying source JSON prefills pill, dose and unit again; the quant label is
     * not redrawn here.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        source = intent.getExtras().getString("source");
        if(source!=null&&!source.equals("")) {
            TypePill t = gson.fromJson(source, type_pill);
            sel = spr_ids.indexOf(t.id_pill);
            val = t.doza;
            unit = t.unit;
        }
    }

    /**
     * Home closes the screen, and the edit item opens the same EditSpr screen as the edit text
     * button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.edit:
                Bundle bu = new Bundle();
                bu.putInt("vid", 1);
                Intent intent = new Intent(AddPill.this, EditSpr.class);
                intent.putExtras(bu);
                startActivity(intent);
        }
        return true;
    }

    /**
     * The chip list is rebuilt on every start because EditSpr may have changed the SPR rows.
     */
    @Override
    public void onStart() {
        super.onStart();
        load_spr();
        new ChipCloud.Configure()
                .chipCloud(chipCloud)
                .selectedColor(ContextCompat.getColor(this, R.color.colorAccent))
                .selectedFontColor(ContextCompat.getColor(this, R.color.white))
                .deselectedColor(ContextCompat.getColor(this, R.color.md_grey_200))
                .deselectedFontColor(ContextCompat.getColor(this, R.color.md_grey_700))
                .selectTransitionMS(500)
                .deselectTransitionMS(250)
                .labels(arr_names)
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
        // On the first start, sel set in onCreate selects its chip. On later starts the list has
        // just been reloaded and an old index may point at another row, so the selection is
        // cleared and save is disabled until a new pick.
        if(!one) {
            if(sel != -1) chipCloud.setSelectedChip(sel);
        } else {
            sel = -1;
        }
        check_sel();
        one = true;
    }

    /**
     * Calendar normalizes fields that overflow, so reading them back stores the rolled-over
     * values: SMin 75 at SH 9 becomes 10:15.
     */
    public void setStart() {
        Calendar cal = Calendar.getInstance();
        if(SY!=0) cal.set(SY, SM, SD, SH, SMin);

        SD = cal.get(Calendar.DAY_OF_MONTH);
        SM = cal.get(Calendar.MONTH);
        SY = cal.get(Calendar.YEAR);
        SMin = cal.get(Calendar.MINUTE);
        SH = cal.get(Calendar.HOUR_OF_DAY);

        start_time.setText(DateFormat.format(time_format, cal));
        start_date.setText(DateFormat.format(getString(R.string.date_format), cal));
    }

    /**
     * Writes into start_time2/start_date2, which belong to the reminder dialog, so it is called
     * only after dialog_notifi has bound them.
     */
    public void setStart2() {
        Calendar cal = Calendar.getInstance();
        if(SY2!=0) cal.set(SY2, SM2, SD2, SH2, SMin2);

        SD2 = cal.get(Calendar.DAY_OF_MONTH);
        SM2 = cal.get(Calendar.MONTH);
        SY2 = cal.get(Calendar.YEAR);
        SMin2 = cal.get(Calendar.MINUTE);
        SH2 = cal.get(Calendar.HOUR_OF_DAY);

        start_time2.setText(DateFormat.format(time_format, cal));
        start_date2.setText(DateFormat.format(getString(R.string.date_format), cal));
    }
}
