/*
 * Shows a pregnancy weight log: a line chart of logged weights between two reference curves, and a
 * list of entries with their pregnancy week and weight change. onCreate sets up the toolbar, the
 * add button, a writable database and the list, and reads pre-pregnancy height and weight from
 * table SETT. If either value is zero, it opens the pre-pregnancy dialog. onResume calls load
 * every time, which re-reads SETT and the DIARY rows with VID=5, refills the parallel lists the
 * adapter reads and rebuilds the chart. The dialog writes new height and weight to SETT and
 * restarts the activity; every weight shown follows the preference unit_w, where 1 means pounds
 * through Converter.k and anything else means kilograms.
 */
package com.sellevan.pregnancy.more;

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
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.activity.AddWeight;
import com.sellevan.pregnancy.other.Converter;
import com.sellevan.pregnancy.other.Divider;
import com.sellevan.pregnancy.type.TypeWeight;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * The activity owns one database handle and a set of parallel lists; load refills them and Adapter
 * reads them by the same position.
 */
public class Weight extends AppCompatActivity {

    public Toolbar toolbar;
    public SharedPreferences sp;
    /**
     * Height and weight read once in onCreate and used only for the BMI that picks the reference
     * curves, so they change only when the activity is recreated.
     */
    public float h2 = 0, w2 = 0;
    public LineChart mChart;
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public DB db;
    public SQLiteDatabase database;
    /**
     * Pre-pregnancy height in centimetres and weight in kilograms, overwritten from SETT by
     * dialog_prepreg and load; curr holds the newest in-range logged weight, and 0 means none.
     */
    public float h = 165, w = 55, bmi, curr;
    public FloatingActionButton fab;
    /**
     * Parsed from DATE_PDR; stays null when the column is empty or unparsable, and then the chart
     * gets no measured points.
     */
    public Date date_start = null;
    /**
     * Chart points for measured weights, with x as pregnancy week and y in the display unit.
     */
    public ArrayList<Entry> values6 = new ArrayList<>();
    public LineDataSet set6;
    public ArrayList<ILineDataSet> dataSets = new ArrayList<>();
    /**
     * Twenty offsets per curve, picked by BMI band in load and plotted at x = 2, 4, … 40.
     */
    public float[] hb, lb;
    /**
     * Y-axis bounds; load resets them to 0 and 1000, so the first logged weight replaces both.
     */
    public float max = 0, min = 1000;
    /**
     * One string per list row: date, "week + days" label, weight text, and change text in arr_w2.
     */
    public ArrayList<String> arr_date = new ArrayList<>(), arr_weeks = new ArrayList<>(), arr_w = new ArrayList<>();
    /**
     * Raw kilogram weights of the listed rows, newest first, used to work out the change between
     * neighbouring rows.
     */
    public ArrayList<Float> arr = new ArrayList<>();
    public ArrayList<String> arr_w2 = new ArrayList<>();
    public ArrayList<Boolean> arr_color = new ArrayList<>();

    /**
     * Row ids of the listed VID=5 diary rows in query order; the list click passes the id at the
     * clicked position to AddWeight.
     */
    public ArrayList<Integer> ids = new ArrayList<>();
    public Adapter adapter;
    public Gson gson;
    public Type type_weight;

    public NumberPicker np, np5, np6;
    public NumberPicker np7, np8;
    public NumberPicker np2, np3, np4;

    /**
     * Layout, toolbar with a back arrow, and the add button are set up before the SETT check,
     * because that check can open a dialog that uses the database handle.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weight);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.chart_weight));
        fab = findViewById(R.id.fab);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        database = new DB(this).getWritableDatabase();
        gson = new Gson();
        type_weight = new TypeToken<TypeWeight>() {}.getType();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                Intent intent = new Intent(Weight.this, AddWeight.class);
                // An id of 0 is sent in place of a row id; list rows send their real id.
                bundle.putInt("id", 0);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Only the first SETT row is read, and the dialog opens when either stored value is zero.
        Cursor cursor = database.query("SETT", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            h2 = cursor.getFloat(cursor.getColumnIndex("HEIGHT"));
            w2 = cursor.getFloat(cursor.getColumnIndex("WEIGHT"));
            if (h2 == 0 || w2 == 0) {
                dialog_prepreg();
            }
        }
        cursor.close();

        mChart = findViewById(R.id.chart1);
        mChart.setDrawGridBackground(false);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new Divider(this));
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sett, menu);
        return true;
    }

    /**
     * Back arrow closes the screen; the settings item reopens the pre-pregnancy dialog. Every item
     * returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.sett:
               dialog_prepreg();
                break;
        }
        return true;
    }

    /**
     * Loads the stored height and weight into the pickers, in either metric or imperial pickers,
     * and on apply converts the choice back to centimetres and kilograms before saving.
     */
    public void dialog_prepreg(){
        Cursor cursor = database.query("SETT", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            h = cursor.getFloat(cursor.getColumnIndex("HEIGHT"));
            w = cursor.getFloat(cursor.getColumnIndex("WEIGHT"));
        }
        cursor.close();
        // Defaults apply only when both values are zero; if just one is zero, the pickers start
        // from that zero value.
        if (h == 0 && w == 0){
            h = 165;
            w = 55;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(Weight.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.pre_pregnancy_weight, null);
        // Unit 0 hides the imperial rows and fills the metric pickers; any other value hides the
        // metric rows.
        if (sp.getInt("unit_w", 0) == 0){
            LinearLayout englishHeight = dialogLayout.findViewById(R.id.english_height);
            englishHeight.setVisibility(View.GONE);
            LinearLayout englishWeight = dialogLayout.findViewById(R.id.english_weight);
            englishWeight.setVisibility(View.GONE);

            np = dialogLayout.findViewById(R.id.numberPicker);
            np.setMaxValue(220);
            np.setMinValue(50);
            np.setValue((int)h);
            np5 = dialogLayout.findViewById(R.id.numberPicker5);
            np5.setMaxValue(200);
            np5.setMinValue(30);
            np5.setValue(Math.round(w * 10) / 10);
            np6 = dialogLayout.findViewById(R.id.numberPicker6);
            np6.setMaxValue(9);
            np6.setMinValue(0);
            // The weight is rounded to tenths before it is split, so 45.99 kg shows 46.0: for
            // 62.4 kg, np5 is 62 and np6 is 4.
            np6.setValue(Math.round(w * 10) % 10);
        } else {
            LinearLayout metricHeight = dialogLayout.findViewById(R.id.metric_height);
            metricHeight.setVisibility(View.GONE);
            LinearLayout metricWeight = dialogLayout.findViewById(R.id.metric_weight);
            metricWeight.setVisibility(View.GONE);
            np7 = dialogLayout.findViewById(R.id.numberPicker7);
            // The stored weight is kilograms, multiplied by Converter.k and rounded to tenths for
            // the pound pickers, which are split into whole pounds and tenths like the metric ones.
            float pounds = Math.round(w * Converter.k * 10) / 10f;
            np7.setMaxValue(450);
            np7.setMinValue(60);
            np7.setValue((int) pounds);
            np8 = dialogLayout.findViewById(R.id.numberPicker8);
            np8.setMaxValue(9);
            np8.setMinValue(0);
            np8.setValue(Math.round((pounds-(int) pounds)*10));

            // height in inches, rounded to tenths, split into feet, inches and tenths of an inch
            float inchesTotal = Math.round(h / 2.54f * 10) / 10f;
            int feet = (int) (inchesTotal / 12);
            np2 = dialogLayout.findViewById(R.id.numberPicker2);
            np2.setMaxValue(7);
            np2.setMinValue(0);
            np2.setValue(feet);

            // Inches left over after whole feet. For 170 cm: 66.9 inches gives 5 feet, f = 6.9,
            // np3 = 6 and np4 = 9.
            float f = inchesTotal-(feet*12);
            np3 = dialogLayout.findViewById(R.id.numberPicker3);
            np3.setMaxValue(11);
            np3.setMinValue(0);
            np3.setValue((int) f);
            np4 = dialogLayout.findViewById(R.id.numberPicker4);
            np4.setMaxValue(9);
            np4.setMinValue(0);
            np4.setValue(Math.round((f-(int) f)*10));
        }
        builder.setView(dialogLayout);
        builder.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // These locals shadow the fields, so cancelling or leaving the dialog never
                // changes h and w.
                float h, w;
                if (sp.getInt("unit_w", 0) == 0) {
                    h = np.getValue();
                    w = np5.getValue() + ((float) np6.getValue() / 10);

                } else {
                    // Imperial pickers are turned back into centimetres: 5 ft 6.9 in gives 66.9 ×
                    // 2.54 = 169.93 cm; pounds are divided by Converter.k to get kilograms.
                    h = ((np2.getValue()*12) + np3.getValue() + ((float) np4.getValue() / 10));
                    h = h * 2.54f;
                    w = (np7.getValue() + ((float) np8.getValue() / 10)) / Converter.k;
                }
                ContentValues values = new ContentValues();
                values.put("WEIGHT", w);
                values.put("HEIGHT", h);
                // No where clause is given, so every SETT row gets the new height and weight.
                database.update("SETT", values, null, null);
                // Restarting reruns onCreate, the only place h2 and w2 are read, so the BMI band
                // and curves follow the new values; onResume then reloads everything.
                finish();
                startActivity(new Intent(Weight.this, Weight.class));
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Rebuilds the header texts, the list rows and the chart from SETT and DIARY. onResume calls
     * it on every resume, so it first clears the lists it appends to.
     */
    public void load() {
        curr = 0;
        max = 0;
        min = 1000;
        values6.clear();
        arr_date.clear();
        arr_color.clear();
        arr_w.clear();
        arr_w2.clear();
        arr_weeks.clear();
        arr.clear();
        ids.clear();

        // Header w1 shows the stored pre-pregnancy weight rounded to one decimal in the chosen
        // unit, or "-" when it is zero.
        Cursor cursor = database.query("SETT", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            h = cursor.getFloat(cursor.getColumnIndex("HEIGHT"));
            w = cursor.getFloat(cursor.getColumnIndex("WEIGHT"));
            if (w != 0){
                if (sp.getInt("unit_w", 0) == 0)
                    ((TextView) findViewById(R.id.w1)).setText(Math.round(w * 10f) / 10f + getString(R.string.kg));
                else ((TextView) findViewById(R.id.w1)).setText(Math.round(w * Converter.k * 10f) / 10f + getString(R.string.lb));
            } else ((TextView) findViewById(R.id.w1)).setText("-");
            // Both a null and an empty DATE_PDR leave date_start unset.
            if (cursor.getString(cursor.getColumnIndex("DATE_PDR")) != null && !cursor.getString(cursor.getColumnIndex("DATE_PDR")).equals(""))
                try {
                    date_start = dateFormat.parse(cursor.getString(cursor.getColumnIndex("DATE_PDR")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
        }
        cursor.close();
        // First pass, newest first: builds the list rows and takes curr from the first row that is
        // in range.
        cursor = database.query("DIARY", null, "VID=5", null, null, null, "TIMESTAMP DESC");
        if (cursor.moveToFirst()) {
            do {
                TypeWeight weight = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), type_weight);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                long date_diff;
                if (date_start == null)
                    date_diff = 0;
                else date_diff = date_start.getTime() - calendar.getTimeInMillis();
                // Day of pregnancy counted as 280 minus the days from the entry's midnight to
                // date_start. Example: an entry 30 days before date_start gives 250, shown as week
                // 35 and 5 days. With no date_start, every entry counts as day 280.
                long days = 280 - Math.round((double) date_diff / TimeUnit.DAYS.toMillis(1));

                // Rows outside days 0 to 294 are left out of the list, of arr and of ids.
                if (days >= 0 && days <= 294) {
                    ids.add(cursor.getInt(0));
                    arr_date.add(DateFormat.format(getString(R.string.date_format5), calendar).toString());
                    int week = ((int) days / 7);
                    arr_weeks.add(week + getString(R.string.w) + " " + ((int) (days - week*7)) + getString(R.string.d));
                    if (sp.getInt("unit_w", 0) == 1) {
                        float s = Math.round(weight.w * Converter.k * 10f) / 10f;
                        if (s > max) max = s;
                        if (s < min) min = s;
                        arr_w.add(s + getString(R.string.lb));
                    } else {
                        float s = Math.round(weight.w * 10f) / 10f;
                        if (s > max) max = s;
                        if (s < min) min = s;
                        arr_w.add(s + getString(R.string.kg));
                    }
                    // Because rows come newest first, the first in-range weight becomes the
                    // current weight.
                    if (curr == 0) curr = weight.w;
                    arr.add(weight.w);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Second pass walks the same query from the last row back, so chart points are added
        // oldest first in rising x.
        cursor = database.query("DIARY", null, "VID=5", null, null, null, "TIMESTAMP DESC");
        if (cursor.moveToLast()) {
            do {
                TypeWeight weight = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), type_weight);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                long date_diff;
                if (date_start == null)
                    date_diff = 0;
                else date_diff = date_start.getTime() - calendar.getTimeInMillis();
                long days = 280 - Math.round((double) date_diff / TimeUnit.DAYS.toMillis(1));

                // X position in weeks to one decimal; for day 250 it is 35.7.
                float curr_week = Converter.round1(days / 7f);

                // Points need a known date_start and a week from 0 to 40, a narrower range than
                // the list's 294 days.
                if (date_start != null && curr_week >= 0 && curr_week <= 40) {
                    if (sp.getInt("unit_w", 0) == 1) {
                        if (Converter.round1(weight.w * Converter.k) > max)
                            max = Converter.round1(weight.w * Converter.k);
                        if (Converter.round1(weight.w * Converter.k) < min)
                            min = Converter.round1(Converter.kgToLb(weight.w));
                        values6.add(new Entry(curr_week, Converter.round1(weight.w * Converter.k)));
                    } else {
                        if (Converter.round1(Converter.round1(weight.w)) > max)
                            max = Converter.round1(weight.w);
                        if (Converter.round1(Converter.round1(weight.w)) < min)
                            min = Converter.round1(weight.w);
                        values6.add(new Entry(curr_week, Converter.round1(weight.w)));
                    }
                }
            } while (cursor.moveToPrevious());
        }
        cursor.close();

        // Each row's change is against the next, older row; the oldest row is compared with the
        // pre-pregnancy weight. Example: arr = [60.5, 59.0] with w = 55 gives 1.5 and 4.0, both
        // flagged positive.
        for (int i = 0; i < arr.size(); i++){
            // The last index has no older neighbour, so it uses w when that is set and "-"
            // otherwise.
            if (i + 1 == arr.size()) {
                if (w > 0) {
                    if (sp.getInt("unit_w", 0) == 1)
                        arr_w2.add(Math.round(((arr.get(i)) - w) * Converter.k * 10.0) / 10.0 + getString(R.string.lb));
                    else
                        arr_w2.add(Math.round(((arr.get(i)) - w) * 10.0) / 10.0 + getString(R.string.kg));
                    if (arr.get(i) - w > 0) arr_color.add(true);
                    else arr_color.add(false);
                } else {
                    arr_color.add(true);
                    arr_w2.add("-");
                }
            } else {
                if (sp.getInt("unit_w", 0) == 1)
                    arr_w2.add(Math.round((arr.get(i) - arr.get(i + 1)) * Converter.k * 10.0) / 10.0 + getString(R.string.lb));
                else arr_w2.add(Math.round(((arr.get(i)) - arr.get(i+1)) * 10.0) / 10.0 + getString(R.string.kg));
                if (arr.get(i) - arr.get(i + 1) > 0)
                    arr_color.add(true);
                else arr_color.add(false);
            }
        }

        // Header w2 shows the newest in-range weight, or "-" when none was found.
        if (curr > 0) {
            if (sp.getInt("unit_w", 0) == 0) ((TextView) findViewById(R.id.w2)).setText(Math.round(curr * 10f) / 10f + getString(R.string.kg));
            else ((TextView) findViewById(R.id.w2)).setText(Math.round(curr * Converter.k * 10f) / 10f + getString(R.string.lb));

        } else ((TextView) findViewById(R.id.w2)).setText("-");

        // Header w3 shows the total change from the pre-pregnancy weight and needs both values to
        // be non-zero.
        if (curr > 0 && w > 0) {
            if (sp.getInt("unit_w", 0) == 0) ((TextView) findViewById(R.id.w3)).setText((Math.round((curr - w) * 10.0) / 10.0) + getString(R.string.kg));
            else ((TextView) findViewById(R.id.w3)).setText((Math.round(((curr - w) * Converter.k) * 10.0) / 10.0) + getString(R.string.lb));
        } else ((TextView) findViewById(R.id.w3)).setText("-");

        // BMI from the values read in onCreate: 55 kg at 165 cm gives 55 / 2.7225 ≈ 20.2, which
        // selects the middle band.
        try {
            bmi = w2 / (h2 / 100 * h2 / 100);
        } catch (Exception e){
            bmi = 0;
        }

        // Three BMI bands pick the offset arrays: below 18.5, 18.5 to 24.9, and everything else.
        // The shared first five entries make all curves start alike.
        if (bmi < 18.5f) {
            lb = new float[]{0.2f, 0.4f, 0.6f, 0.8f, 1f, 3f, 5f, 7f, 9f, 11f, 13f, 15f, 17f, 19f, 21f, 23f, 25f, 27f, 29f, 31f};
            hb = new float[]{0.9f, 1.8f, 2.7f, 3.6f, 4.5f, 7.1f, 9.7f, 12.3f, 14.9f, 17.5f, 20.1f, 22.7f, 25.3f, 27.9f, 30.5f, 33.1f, 35.7f, 38.3f, 40.9f, 43.5f};
        } else if (bmi >= 18.5f && bmi <= 24.9f) {
            lb = new float[]{0.2f, 0.4f, 0.6f, 0.8f, 1f, 2.6f, 4.2f, 5.8f, 7.4f, 9f, 10.6f, 12.2f, 13.8f, 15.4f, 17f, 18.4f, 20f, 21.6f, 23.2f, 24.8f};
            hb = new float[]{0.9f, 1.8f, 2.7f, 3.6f, 4.5f, 6.5f, 8.5f, 10.5f, 12.5f, 14.5f, 16.5f, 18.5f, 20.5f, 22.5f, 24.5f, 26.5f, 28.5f, 30.5f, 32.5f, 34.5f};
        } else {
            lb = new float[]{0.2f, 0.4f, 0.6f, 0.8f, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f, 11f, 12f, 13f, 14f, 15f, 16f};
            hb = new float[]{0.9f, 1.8f, 2.7f, 3.6f, 4.5f, 5.9f, 7.3f, 8.7f, 10.1f, 11.5f, 12.9f, 14.3f, 15.7f, 17.1f, 18.5f, 19.9f, 21.3f, 22.7f, 24.1f, 25.5f};
        }

        // The offsets are added as is in pound mode and passed through lbToKg in kilogram mode;
        // the y maximum is raised so the top of the upper curve fits.
        if (sp.getInt("unit_w", 0) == 1) {
            if (Converter.kgToLb(w) + hb[19] > max) max = Converter.kgToLb(w) + hb[19];
        } else {
            if (w + Converter.lbToKg(hb[19]) > max) max = w + Converter.lbToKg(hb[19]);
        }

        AxisBase leftAxis = mChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setLabelCount(6, true);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);
        xAxis.setLabelCount(10);
        mChart.getViewPortHandler().setMaximumScaleX(3);
        mChart.getAxisRight().setEnabled(false);
        mChart.getXAxis().setTextColor(ContextCompat.getColor(this, R.color.md_black_1000));
        mChart.getAxisLeft().setTextColor(ContextCompat.getColor(this, R.color.md_black_1000));
        mChart.getLegend().setTextColor(ContextCompat.getColor(this, R.color.md_black_1000));

        ArrayList<Entry> values = new ArrayList<>();
        // Lower curve: one point every 2 weeks from x = 2 to 40 at pre-pregnancy weight plus
        // offset; min is lowered to the pre-pregnancy weight so the curve's base fits.
        for (int i = 1; i <= lb.length; i++) {
            if (sp.getInt("unit_w", 0) == 1) {
                values.add(new Entry(i * 2, Converter.kgToLb(w) + lb[i - 1]));
                if (min > Converter.kgToLb(w)) min = Converter.kgToLb(w);
            }
            else {
                values.add(new Entry(i * 2, w + Converter.lbToKg(lb[i - 1])));
                if (min > w) min = w;
            }
        }
        // dataSets is a field reused on every load, so it is cleared before the three sets are
        // added again.
        dataSets.clear();
        // Measured-weight line; it is added first, ahead of the two reference curves.
        set6 = new LineDataSet(values6, getString(R.string.input_your_weight));
        set6.setColor(ContextCompat.getColor(this, R.color.md_green_400));
        set6.setCircleColor(ContextCompat.getColor(this, R.color.md_green_400));
        set6.setLineWidth(2f);
        set6.setDrawValues(false);
        set6.setDrawCircles(true);
        dataSets.add(set6);

        LineDataSet set = new LineDataSet(values, getString(R.string.l_w));
        set.enableDashedLine(10f, 5f, 0f);
        set.enableDashedHighlightLine(10f, 5f, 0f);
        set.setColor(ContextCompat.getColor(this, R.color.md_deep_orange_400));
        set.setLineWidth(2f);
        set.setDrawValues(false);
        set.setDrawCircles(false);
        dataSets.add(set);

        // Upper curve, built the same way as the lower one from the hb offsets.
        values = new ArrayList<>();
        for (int i = 1; i <= hb.length; i++) {
            if (sp.getInt("unit_w", 0) == 1) values.add(new Entry(i * 2, Converter.kgToLb(w) + hb[i - 1]));
            else values.add(new Entry(i * 2, w + Converter.lbToKg(hb[i - 1])));
        }
        set = new LineDataSet(values, getString(R.string.h_w));
        set.enableDashedLine(10f, 5f, 0f);
        set.enableDashedHighlightLine(10f, 5f, 0f);
        set.setColor(ContextCompat.getColor(this, R.color.md_orange_400));
        set.setLineWidth(2f);
        set.setDrawValues(false);
        set.setDrawCircles(false);
        dataSets.add(set);

        // Axis bounds are set after the data so the computed min and max decide the visible y
        // range.
        LineData data = new LineData(dataSets);
        data.setDrawValues(false);
        mChart.setData(data);
        leftAxis.setAxisMaximum(max);
        leftAxis.setAxisMinimum(min);

        Description description = new Description();
        description.setText("");
        mChart.setDescription(description);
        // The list reads the lists refilled above, so it is refreshed only after they are
        // complete.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reloading here also picks up entries added or edited in AddWeight after returning.
     */
    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    /**
     * Fragment pager with page titles kept in a second list at the same index.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        public final List<Fragment> mFragmentList = new ArrayList<>();
        public final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }


        /**
         * POSITION_NONE makes the pager recreate every page when its data set changes, not reuse
         * existing ones.
         */
        @Override
        public int getItemPosition(Object object){
            return POSITION_NONE;
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * List of weight entries, reading the activity's parallel lists by position; its size is
     * arr_date's size.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.VersionViewHolder> {

        class VersionViewHolder extends RecyclerView.ViewHolder{
            public TextView title, title2, title3, title4;
            public VersionViewHolder(View itemView){
                super(itemView);
                title = itemView.findViewById(R.id.t2);
                title2 = itemView.findViewById(R.id.t3);
                title3 = itemView.findViewById(R.id.t4);
                title4 = itemView.findViewById(R.id.t5);

            }
        }

        @Override
        public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_chart, parent, false);
            return new VersionViewHolder(view);
        }

        /**
         * Fills date, week label, weight and change. A positive change is drawn green with a "+"
         * added in front, and zero or a drop is drawn orange.
         */
        @Override
        public void onBindViewHolder(VersionViewHolder holder, int position) {
            holder.title.setText(arr_date.get(position));
            holder.title2.setText(arr_weeks.get(position));
            holder.title3.setText(arr_w.get(position));
            holder.title4.setText(arr_w2.get(position));
            if (arr_color.get(position)){
                holder.title4.setTextColor(ContextCompat.getColor(Weight.this, R.color.md_green_400));
                holder.title4.setText("+" + arr_w2.get(position));
            } else holder.title4.setTextColor(ContextCompat.getColor(Weight.this, R.color.md_deep_orange_400));

            // Tapping a row opens AddWeight with the id stored in ids at this position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(Weight.this, AddWeight.class);
                    bundle.putInt("id", ids.get(position));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        /**
         * Row count follows arr_date; arr_weeks, arr_w, arr_w2 and arr_color get one entry per
         * in-range row, so they have the same length.
         */
        @Override
        public int getItemCount() {
            return arr_date.size();
        }

    }
}
