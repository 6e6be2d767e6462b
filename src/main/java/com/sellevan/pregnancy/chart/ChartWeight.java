/*
 * Builds a weight-tracking screen with a line chart and a list of diary entries. onCreateView
 * reads HEIGHT, WEIGHT and DATE_PDR from the first SETT row, derives a BMI that picks a pair of
 * gain tables, and plots both tables offset from that baseline WEIGHT. It then reads the DIARY
 * rows with VID=5 twice: newest first to fill parallel lists for the list rows, and oldest first
 * to plot the recorded weights by pregnancy week. The inner Adapter reads those lists by position,
 * so they are all filled before it is attached. A tap on a row opens AddWeight for that entry's
 * id, and every shown weight follows the unit_w preference (0 appends kg, 1 appends lb after
 * scaling by Converter.k).
 */
package com.sellevan.pregnancy.chart;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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
import java.util.concurrent.TimeUnit;

public class ChartWeight extends Fragment {

    public Gson gson;
    public Type type_weight;
    public Adapter adapter;
    public SharedPreferences sp;
    public SQLiteDatabase database;
    public DB db;

    public LineChart mChart;
    /**
     * Parses DATE_PDR, which is stored as year-month-day text.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Defaults stay in effect only when SETT has no row; otherwise both are replaced from HEIGHT
     * and WEIGHT.
     */
    public float h = 165f;
    public float w = 55f;
    public float bmi = 0f;
    public float lb[];
    public float hb[];
    /**
     * Stays null when DATE_PDR is missing, empty or unparsable, which keeps diary points off the
     * chart.
     */
    public Date date_start = null;
    /**
     * Set to the weight of the newest diary entry in range, and 0 means no entry was found.
     */
    public float curr = 0f;
    /**
     * Range for the left axis, seeded from the baseline and the last upper-bound value, then
     * widened by every listed weight.
     */
    public float max = 0f;
    public float min = 0f;

    /**
     * These lists are parallel and must hold one element per listed diary entry, because the
     * adapter indexes all of them with the same position.
     */
    public ArrayList<String> arr_date = new ArrayList<String>();
    public ArrayList<String> arr_weeks = new ArrayList<String>();
    public ArrayList<String> arr_w = new ArrayList<String>();
    public ArrayList<Float> arr = new ArrayList<Float>();
    public ArrayList<String> arr_w2 = new ArrayList<String>();
    public ArrayList<Boolean> arr_color = new ArrayList<Boolean>();
    public ArrayList<Integer> ids = new ArrayList<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.chart_weight, container, false);

        gson = new Gson();
        type_weight = new TypeToken<TypeWeight>(){}.getType();
        sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        mChart = (LineChart) v.findViewById(R.id.chart1);

        mChart.setDrawGridBackground(false);


        DB db = new DB(getActivity());
        database = db.getWritableDatabase();

        // Only the first SETT row is read.
        Cursor c = database.query("SETT", null, null, null, null, null, null);
        if (c.moveToFirst()) {

            h = c.getFloat(c.getColumnIndex("HEIGHT"));
            w = c.getFloat(c.getColumnIndex("WEIGHT"));
            // A WEIGHT of 0 counts as not set and is shown as a dash.
            if (w != 0){
                if (sp.getInt("unit_w", 0) == 0) {
                    ((TextView) v.findViewById(R.id.w1)).setText(Math.round((w) * 10) / 10f+getString(R.string.kg));
                }else {
                    ((TextView) v.findViewById(R.id.w1)).setText(Math.round((w * Converter.k) * 10) / 10f+getString(R.string.lb));
                }
            }else {
                ((TextView) v.findViewById(R.id.w1)).setText("-");
            }
            // The same column is read three times, so an empty string is rejected before parsing.
            if (c.getString(c.getColumnIndex("DATE_PDR"))!=null&&!c.getString(c.getColumnIndex("DATE_PDR")).equals("")) {
                try {
                    date_start = dateFormat.parse(c.getString(c.getColumnIndex("DATE_PDR")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        try{
            // Evaluated left to right as ((h/100)*h)/100, so h=165 and w=55 give 55/2.7225 ≈ 20.2,
            // which selects the middle tables.
            bmi = w / (h / 100 * h / 100);
        }catch (Exception e){
            bmi = 0;
        }

        // Lower and upper bounds of the recommended gain, one value per two weeks, chosen by BMI
        if(bmi < 18.5f){
            lb = new float[]{
                    0.2f, 0.4f,    0.6f,    0.8f,    1.0f,
                    3.0f,  5.0f,  7.0f, 9.0f,  11.0f,    13.0f,   15.0f,    17.0f,    19.0f,   21.0f,
                    23.0f,   25.0f,   27.0f,   29.0f,   31.0f,
            };
            hb = new float[]{
                    0.9f, 1.8f,    2.7f,    3.6f,    4.5f,
                    7.1f,    9.7f,    12.3f,    14.9f,    17.5f,   20.1f,   22.7f,    25.3f,    27.9f,  30.5f,
                    33.1f,    35.7f,    38.3f,    40.9f,    43.5f
            };
        } else if (bmi >= 18.5f && bmi <=24.9f) {
            lb = new float[]{
                    0.2f,    0.4f,    0.6f,    0.8f,    1.0f,
                    2.6f,    4.2f,    5.8f,    7.4f,   9.0f,   10.6f,  12.2f,   13.8f,   15.4f,   17.0f,
                    18.4f,   20.0f,   21.6f,   23.2f,  24.8f
            };
            hb = new float[]{
                    0.9f,   1.8f,    2.7f,    3.6f,    4.5f,
                    6.5f,    8.5f,   10.5f,   12.5f,   14.5f,  16.5f,  18.5f,   20.5f,   22.5f,   24.5f,
                    26.5f,  28.5f,   30.5f,   32.5f,   34.5f
            };
        }else {
            lb = new float[]{
                    0.2f,    0.4f,    0.6f,    0.8f,    1.0f,
                    2.0f,    3.0f,    4.0f,    5.0f,    6.0f,   7.0f,    8.0f,    9.0f,   10.0f,    11.0f,
                    12.0f,    13.0f,    14.0f,    15.0f,    16.0f
            };
            hb = new float[]{
                    0.9f,    1.8f,    2.7f,    3.6f,    4.5f,
                    5.9f,    7.3f,    8.7f,    10.1f,    11.5f,   12.9f,    14.3f,    15.7f,    17.1f,    18.5f,
                    19.9f,    21.3f,    22.7f,    24.1f,    25.5f
            };
        }

        // In lb mode, hb[19] is added to the scaled baseline unchanged, while in kg mode it is
        // divided by Converter.k first; hb[19] is the last, highest upper-bound value.
        if (sp.getInt("unit_w", 0) == 1) {
            max = w * Converter.k + hb[19];
            min = w * Converter.k;
        }else{
            max = w + hb[19]/ Converter.k;
            min = w;
        }

        AxisBase leftAxis = mChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setLabelCount(6, true);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);

        xAxis.setLabelCount(10);

        mChart.getViewPortHandler().setMaximumScaleX(3.0f);
        mChart.getAxisRight().setEnabled(false);
        mChart.getXAxis().setTextColor(ContextCompat.getColor(getContext(), R.color.md_black_1000));
        mChart.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.md_black_1000));
        mChart.getLegend().setTextColor(ContextCompat.getColor(getContext(), R.color.md_black_1000));
        ArrayList<Entry> values1 = new ArrayList<>();

        // The i-th table value is plotted at x = i*2, so the 20 values land on weeks 2, 4, … 40.
        for (int i = 1; i <= lb.length; i++) {
            Entry entry;
            if (sp.getInt("unit_w", 0) == 1) {
                entry = new Entry(i * 2, w * Converter.k + lb[i - 1]);
            }else{
                entry = new Entry(i * 2, w + (lb[i - 1]/ Converter.k));
            }
            values1.add(entry);
        }

        LineDataSet set1, set2;

        set1 = new LineDataSet(values1, getString(R.string.l_w));

        set1.enableDashedLine(10f, 5f, 0f);
        set1.enableDashedHighlightLine(10f, 5f, 0f);

        set1.setColor(ContextCompat.getColor(getContext(), R.color.md_deep_orange_400));
        set1.setLineWidth(2f);
        set1.setDrawValues(false);
        set1.setDrawCircles(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        ArrayList<Entry> values2 = new ArrayList<>();

        for (int i = 1; i <= hb.length; i++) {
            Entry entry;
            if (sp.getInt("unit_w", 0) == 1) {
                entry = new Entry(i * 2, w * Converter.k + hb[i - 1]);
            }else{
                entry = new Entry(i * 2, w + (hb[i - 1]/ Converter.k));
            }
            values2.add(entry);
        }

        set2 = new LineDataSet(values2, getString(R.string.h_w));

        set2.enableDashedLine(10f, 5f, 0f);
        set2.enableDashedHighlightLine(10f, 5f, 0f);

        set2.setColor(ContextCompat.getColor(getContext(), R.color.md_orange_400));
        set2.setLineWidth(2f);
        set2.setDrawValues(false);
        set2.setDrawCircles(false);

        dataSets.add(set2);

        // The fragment keeps these lists and curr across view recreation, so they are emptied to
        // stop rows from being appended twice and the latest weight from staying stale.
        ArrayList<Entry> values3 = new ArrayList<>();
        arr_date.clear();
        arr_color.clear();
        arr_w.clear();
        arr_w2.clear();
        arr_weeks.clear();
        arr.clear();
        ids.clear();
        curr = 0;

        // Newest first, so list row 0 is the latest entry and curr picks it up.
        c = database.query("DIARY", null, "VID=5", null, null, null, "TIMESTAMP DESC");
        if (c.moveToFirst()) {
            do {

                // TITLE holds a JSON object that Gson maps to TypeWeight, whose w value is the
                // recorded weight.
                TypeWeight tw = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), type_weight);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(c.getLong(c.getColumnIndex("TIMESTAMP")));
                // Truncating to midnight makes the millisecond difference a whole number of days,
                // give or take a daylight-saving hour that the rounding below takes back.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                // Day of pregnancy, counted back from the due date (280 days)
                long mills = date_start == null ? 0 : (date_start.getTime() - cal.getTimeInMillis());
                long dd = (280 - Math.round((double) mills / TimeUnit.DAYS.toMillis(1)));

                // With no due date, mills is 0 and dd is 280, so the entry is still listed as week
                // 40 day 0, but the chart loop skips it.
                if (dd >= 0 && dd <= 294){
                    ids.add(c.getInt(0));
                    arr_date.add(DateFormat.format(getString(R.string.date_format3), cal).toString());
                    // Whole weeks and the days left over; for example, dd=214 gives 30 weeks and
                    // 214-210 = 4 days.
                    int week = (int) dd/7;
                    arr_weeks.add(week+getString(R.string.w)+" "+(int)(dd - (week * 7))+getString(R.string.d));
                    if (sp.getInt("unit_w", 0) == 1) {
                        // The rounded display value also widens max and min, so every listed point
                        // fits on the axis.
                        float a = Math.round((tw.w * Converter.k) * 10) / 10f;
                        if (a > max) max = a;
                        if (a < min) min = a;
                        arr_w.add(a+getString(R.string.lb));
                    }else {
                        float a = Math.round((tw.w) * 10) / 10f;
                        if (a > max) max = a;
                        if (a < min) min = a;
                        arr_w.add(a+getString(R.string.kg));
                    }
                    // The first accepted entry is the newest one, so curr ends up as the latest
                    // weight, unless that weight is 0.
                    if(curr == 0) curr = tw.w;
                    arr.add(tw.w);
                }
            } while (c.moveToNext());
        }

        c.close();

        // The same query is walked from the last row backwards, which adds points oldest first, in
        // increasing week order for the chart.
        c = database.query("DIARY", null, "VID=5", null, null, null, "TIMESTAMP DESC");
        if (c.moveToLast()) {
            do {
                TypeWeight tw = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), type_weight);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(c.getLong(c.getColumnIndex("TIMESTAMP")));
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                long mills = date_start == null ? 0 : (date_start.getTime() - cal.getTimeInMillis());
                // The week, for example 30.0 for 210 days, is the x value that lines up with the
                // 2-to-40-week bound curves.
                float week = Converter.round1((float) (280 - Math.round((double) mills / TimeUnit.DAYS.toMillis(1))) / 7);

                if (date_start != null && week >=0 && week <= 40) {
                    Entry entry3;
                    if (sp.getInt("unit_w", 0) == 1) {
                        entry3 = new Entry(week,  Converter.round1(tw.w * Converter.k));
                    }else{
                        entry3 = new Entry(week, Converter.round1(tw.w));
                    }
                    values3.add(entry3);
                }
            } while (c.moveToPrevious());
        }

        c.close();

        // Each row shows its change from the next, older row, because arr is newest first; for
        // arr=[60.5, 59.8], row 0 gets 0.7. The oldest row is compared with the baseline w
        // instead, so with w=55 it shows 4.8.
        for (int i = 0; i < arr.size(); i++) {
            if (i + 1 == arr.size()) {
                if (w > 0) {
                    if (sp.getInt("unit_w", 0) == 1) {
                        arr_w2.add(Math.round((arr.get(i) - w) * Converter.k * 10.0) / 10.0 + getString(R.string.lb));
                    }else{
                        arr_w2.add(Math.round((arr.get(i) - w) * 10.0) / 10.0 + getString(R.string.kg));
                    }
                    // True marks a gain and is drawn green by the adapter; a zero or negative
                    // change is false and drawn deep orange.
                    if (arr.get(i) - w > 0) {
                        arr_color.add(true);
                    }else{
                        arr_color.add(false);
                    }
                }else{
                    // Without a baseline there is nothing to subtract, so the oldest row shows a
                    // dash.
                    arr_color.add(true);
                    arr_w2.add("-");
                }
            } else {
                if (sp.getInt("unit_w", 0) == 1) {
                    arr_w2.add(Math.round((arr.get(i) - arr.get(i + 1)) * Converter.k * 10.0) / 10.0 + getString(R.string.lb));
                }else{
                    arr_w2.add(Math.round((arr.get(i) - arr.get(i + 1)) * 10.0) / 10.0 + getString(R.string.kg));
                }
                if (arr.get(i) - arr.get(i + 1) > 0) {
                    arr_color.add(true);
                }else{
                    arr_color.add(false);
                }
            }
        }

        if (curr > 0f) {
            if (sp.getInt("unit_w", 0) == 0) {
                ((TextView) v.findViewById(R.id.w2)).setText(Math.round((curr) * 10) / 10f + getString(R.string.kg));
            }else {
                ((TextView) v.findViewById(R.id.w2)).setText(Math.round((curr * Converter.k) * 10) / 10f + getString(R.string.lb));
            }
        }
        else {
            ((TextView) v.findViewById(R.id.w2)).setText("-");
        }

        // Total change is the latest weight minus the baseline, shown only when both are set.
        if (curr > 0 && w > 0) {
            if (sp.getInt("unit_w", 0) == 0) {
                ((TextView) v.findViewById(R.id.w3)).setText(Math.round((curr - w) * 10.0) / 10.0 + getString(R.string.kg));
            }else {
                ((TextView) v.findViewById(R.id.w3)).setText(Math.round((curr - w) * Converter.k * 10.0) / 10.0 + getString(R.string.lb));
            }
        }else {
            ((TextView) v.findViewById(R.id.w3)).setText("-");
        }

        // The third set holds the recorded weights, added after the two bound sets.
        LineDataSet set3 = new LineDataSet(values3, getString(R.string.input_your_weight));

        set3.setColor(ContextCompat.getColor(getContext(), R.color.md_green_400));
        set3.setCircleColor(ContextCompat.getColor(getContext(), R.color.md_green_400));
        set3.setLineWidth(2f);
        set3.setDrawValues(false);
        set3.setDrawCircles(true);
        dataSets.add(set3);

        LineData data = new LineData(dataSets);
        data.setDrawValues(false);

        mChart.setData(data);

        // max and min from the baseline, the bound table and the listed entries are applied to the
        // left axis only after the data is set.
        leftAxis.setAxisMaximum(max);
        leftAxis.setAxisMinimum(min);

        Description description = new Description();
        description.setText("");

        mChart.setDescription(description);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new Divider(getActivity()));
        // The adapter reads the fragment's lists directly, so they must be complete before this
        // point.
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);

        return v;
    }

    /**
     * Binds each diary entry in list order, with position indexing every parallel list of the
     * enclosing fragment.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.VersionViewHolder> {

        @Override
        public VersionViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_chart, viewGroup, false);
            return new VersionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(VersionViewHolder holder, final int position) {
            holder.title.setText(arr_date.get(position));
            holder.title2.setText(arr_weeks.get(position));
            holder.title3.setText(arr_w.get(position));
            holder.title4.setText(arr_w2.get(position));

            // arr_color decides the colour of the change column: green for a gain, deep orange
            // otherwise.
            if (arr_color.get(position))
                holder.title4.setTextColor(ContextCompat.getColor(getActivity(), R.color.md_green_400));
            else
                holder.title4.setTextColor(ContextCompat.getColor(getActivity(), R.color.md_deep_orange_400));

            // Rows alternate white and light grey by position parity.
            if (position % 2 == 0)
                holder.itemView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            else
                holder.itemView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.md_grey_100));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(getActivity(),  AddWeight.class);
                    // ids holds column 0 of the DIARY row, which tells AddWeight which entry to
                    // open.
                    bundle.putInt("id", ids.get(position));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // arr_date sets the row count, so the other lists must have the same length or binding
            // will go out of range.
            return arr_date.size();
        }

        /**
         * Caches the four text views of item_chart: date, week and day, weight, and change.
         */
        class VersionViewHolder extends RecyclerView.ViewHolder {
            public TextView title, title2, title3, title4;

            public VersionViewHolder(View v) {
                super(v);
                title = (TextView) v.findViewById(R.id.t2);
                title2 = (TextView) v.findViewById(R.id.t3);
                title3 = (TextView) v.findViewById(R.id.t4);
                title4 = (TextView) v.findViewById(R.id.t5);
            }
        }

    }
}
