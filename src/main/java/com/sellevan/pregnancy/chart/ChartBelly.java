/*
 * Builds a pregnancy weight screen in a Fragment: it reads height, starting weight and a pregnancy
 * date from the SETT table, uses the BMI from those to pick one of three expected-gain bands, and
 * plots the band edges plus recorded weights from DIARY rows with VID=5 on a LineChart. The same
 * diary rows fill parallel lists that the inner Adapter shows as a table, and two TextViews show
 * the latest weight and the total change. Everything is computed once in onCreateView. The lists
 * must stay equal in length because the Adapter indexes them all with one position. The unit_w
 * preference picks kg (0) or a Converter.k-scaled figure with the lb string (1) throughout.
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

public class ChartBelly extends Fragment{

    public LineChart mChart;
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public SharedPreferences sp;
    public DB db;
    public SQLiteDatabase database;

    /**
     * Cumulative gain offsets for the lower and upper band edges, one per two-week step (20 steps
     * up to week 40), chosen by BMI in onCreateView.
     */
    public float[] lb;
    public float[] hb;

    /**
     * Height is read as centimetres by the BMI formula; these defaults remain when SETT has no
     * row.
     */
    public float h = 165; //рост
    public float w = 55; //вес
    public float bmi = 0; //BMI
    /**
     * Stays null when DATE_PDR is empty or unparsable; diary days are counted back from it as day
     * 280.
     */
    public Date date_start = null;

    /**
     * Raw weight of the newest diary row inside the date window; max and min are the left-axis
     * range in display units.
     */
    public float curr = 0;
    public float max = 0;
    public float min = 0;

    /**
     * Parallel per-row lists, newest first; arr_date, arr_weeks, arr_w and ids fill in the diary
     * loop, arr_w2 and arr_color afterwards from arr.
     */
    public ArrayList<String> arr_date = new ArrayList<>(), arr_weeks = new ArrayList<>(), arr_w = new ArrayList<>(), arr_w2 = new ArrayList<>();
    /**
     * Raw stored weights, newest first, used only to compute the change between neighbouring rows.
     */
    public ArrayList<Float> arr = new ArrayList<>();
    public ArrayList<Boolean> arr_color = new ArrayList<>();
    public ArrayList<Integer> ids = new ArrayList<>();

    public Gson gson;
    public Type type_weight;

    public Adapter adapter;

    /**
     * Reads the fragment's parallel lists directly; the row count comes from arr_date, so every
     * other list must be at least that long.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.VersionViewHolder> {
        class VersionViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public TextView title2;
            public TextView title3;
            public TextView title4;

            public VersionViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.t2);
                title2 = (TextView) itemView.findViewById(R.id.t3);
                title3 = (TextView) itemView.findViewById(R.id.t4);
                title4 = (TextView) itemView.findViewById(R.id.t5);
            }
        }

        @Override
        public int getItemCount() {
            return arr_date.size();
        }

        @Override
        public void onBindViewHolder(VersionViewHolder holder, final int i) {
            holder.title.setText(arr_date.get(i));
            holder.title2.setText(arr_weeks.get(i));
            holder.title3.setText(arr_w.get(i));
            holder.title4.setText(arr_w2.get(i));
            // True in arr_color means the weight went up against the previous row or the starting
            // weight, shown green; otherwise deep orange.
            if (arr_color.get(i)) {
                holder.title4.setTextColor(ContextCompat.getColor(getActivity(), R.color.md_green_400));
            }
            else {
                holder.title4.setTextColor(ContextCompat.getColor(getActivity(), R.color.md_deep_orange_400));
            }

            // Even and odd rows alternate white and light grey.
            if (i % 2 == 0) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            } else {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.md_grey_100));
            }

            // Opens AddWeight for this row, passing the DIARY row id under "id"; i is captured
            // when the row is bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    Intent intent = new Intent(getActivity(), AddWeight.class);
                    b.putInt("id", ids.get(i));
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });
        }

        @Override
        public VersionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated without attaching because the RecyclerView adds the row view itself.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chart, viewGroup, false);

            return new VersionViewHolder(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chart_weight, container, false);

        gson = new Gson();
        type_weight = new TypeToken<TypeWeight>() {}.getType();
        sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        mChart = (LineChart) rootView.findViewById(R.id.chart1);
        mChart.setDrawGridBackground(false);

        database = new DB(getActivity()).getWritableDatabase();

        // Only the first SETT row is read; if there is none, h, w and date_start keep their
        // defaults.
        Cursor query = database.query("SETT", null, null, null, null, null, null);
        if (query.moveToFirst()) {
            h = query.getFloat(query.getColumnIndex("HEIGHT"));
            w = query.getFloat(query.getColumnIndex("WEIGHT"));

            // A zero starting weight shows "-"; otherwise one decimal, e.g. 55.04 becomes 55.0.
            if (w != 0) {
                if (sp.getInt("unit_w", 0) == 0) {
                    ((TextView) rootView.findViewById(R.id.w1)).setText(Math.round(w * 10.0f)/10.0f+getString(R.string.kg));
                } else {
                    ((TextView) rootView.findViewById(R.id.w1)).setText(Math.round(w * Converter.k * 10.0f)/10.0f+getString(R.string.lb));
                }
            } else
                ((TextView) rootView.findViewById(R.id.w1)).setText("-");

            if (query.getString(query.getColumnIndex("DATE_PDR")) != null && !query.getString(query.getColumnIndex("DATE_PDR")).equals("")) {
                try {
                    date_start = dateFormat.parse(query.getString(query.getColumnIndex("DATE_PDR")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // Height in cm turned into metres squared, e.g. 55 / (1.65 * 1.65) gives about 20.2.
            bmi = w / (h/100 * h/100);
        } catch (Exception e) {
            bmi = 0;
        }

        //Вес до беременности, < 18,5 ИМТ
        if (bmi < 18.5f) {
            // A BMI of 20.2 falls in the middle branch, so the bands grow step by step up to 24.8
            // and 34.5 at week 40.
            lb = new float[]{0.2f, 0.4f, 0.6f, 0.8f, 1.0f, 3.0f, 5.0f, 7.0f, 9.0f, 11.0f, 13.0f, 15.0f, 17.0f, 19.0f, 21.0f, 23.0f, 25.0f, 27.0f, 29.0f, 31.0f};
            hb = new float[]{0.9f, 1.8f, 2.7f, 3.6f, 4.5f, 7.1f, 9.7f, 12.3f, 14.9f, 17.5f, 20.1f, 22.7f, 25.3f, 27.9f, 30.5f, 33.1f, 35.7f, 38.3f, 40.9f, 43.5f};
        }
        //Вес до беременности, 18,5 ≤ ИМТ ≤ 24.9
        else if (bmi >= 18.5f && bmi <= 24.9f) {
            lb = new float[]{0.2f, 0.4f, 0.6f, 0.8f, 1.0f, 2.6f, 4.2f, 5.8f, 7.4f, 9.0f, 10.6f, 12.2f, 13.8f, 15.4f, 17.0f, 18.4f, 20.0f, 21.6f, 23.2f, 24.8f};
            hb = new float[]{0.9f, 1.8f, 2.7f, 3.6f, 4.5f, 6.5f, 8.5f, 10.5f, 12.5f, 14.5f, 16.5f, 18.5f, 20.5f, 22.5f, 24.5f, 26.5f, 28.5f, 30.5f, 32.5f, 34.5f};
        }
        //Вес до беременности, > 24,9 ИМТ
        else {
            lb = new float[]{0.2f, 0.4f, 0.6f, 0.8f, 1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f, 10.0f, 11.0f, 12.0f, 13.0f, 14.0f, 15.0f, 16.0f};
            hb = new float[]{0.9f, 1.8f, 2.7f, 3.6f, 4.5f, 5.9f, 7.3f, 8.7f, 10.1f, 11.5f, 12.9f, 14.3f, 15.7f, 17.1f, 18.5f, 19.9f, 21.3f, 22.7f, 24.1f, 25.5f};
        }

        // The axis starts at the starting weight and ends at it plus the last upper-band offset;
        // diary weights can widen this range below.
        if (sp.getInt("unit_w", 0) == 1) {
            max = w * Converter.k + hb[19];
            min = w * Converter.k;
        } else {
            max = w + hb[19] / Converter.k;
            min = w;
        }

        AxisBase leftAxis = mChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setLabelCount(6, true);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);
        xAxis.setLabelCount(10);
        mChart.getViewPortHandler().setMaximumScaleX(3);
        mChart. getAxisRight().setEnabled(false);

        mChart.getXAxis().setTextColor(ContextCompat.getColor(getContext(), R.color.md_black_1000));
        mChart.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.md_black_1000));
        mChart.getLegend().setTextColor(ContextCompat.getColor(getContext(), R.color.md_black_1000));

        ArrayList<Entry> low = new ArrayList<>();

        // x is i*2, so the 20 points sit at weeks 2 to 40; in kg mode the offset is divided by
        // Converter.k before adding w, e.g. the middle band at week 20 is w + 9.0 / Converter.k.
        for (int i = 1; i <= lb.length; i++) {
            Entry e;
            if (sp.getInt("unit_w", 0) == 1) {
                e = new Entry(i*2, (lb[i - 1] + w * Converter.k));
            } else {
                e = new Entry(i*2, lb[i - 1] / Converter.k + w);
            }
            low.add(e);
        }

        LineDataSet l1 = new LineDataSet(low, getString(R.string.l_w));
        l1.enableDashedLine(10f, 5f, 0f);
        l1.enableDashedHighlightLine(10f, 5f, 0f);
        l1.setColor(ContextCompat.getColor(getContext(), R.color.md_deep_orange_400));
        l1.setLineWidth(2f);
        l1.setDrawValues(false);
        l1.setDrawCircles(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(l1);

        ArrayList<Entry> top = new ArrayList<>();

        // Same shape as the lower edge, built from the hb offsets.
        for (int i = 1; i <= hb.length; i++) {
            Entry e;
            if (sp.getInt("unit_w", 0) == 1) {
                e = new Entry(i*2, (hb[i - 1] + w * Converter.k));
            } else {
                e = new Entry(i*2, hb[i - 1] / Converter.k + w);
            }
            top.add(e);
        }

        LineDataSet l2 = new LineDataSet(top, getString(R.string.h_w));
        l2.enableDashedLine(10f, 5f, 0f);
        l2.enableDashedHighlightLine(10f, 5f, 0f);
        l2.setColor(ContextCompat.getColor(getContext(), R.color.md_orange_400));
        l2.setLineWidth(2f);
        l2.setDrawValues(false);
        l2.setDrawCircles(false);

        dataSets.add(l2);

        ArrayList<Entry> main = new ArrayList<>();

        // The lists and curr are fields, so they are cleared before refilling to avoid duplicate
        // rows and a stale latest weight when the view is created again.
        arr_date.clear();
        arr_color.clear();
        arr_w.clear();
        arr_w2.clear();
        arr_weeks.clear();
        arr.clear();
        ids.clear();
        curr = 0;

        // Weight entries are DIARY rows with VID=5 whose TITLE holds JSON for TypeWeight; newest
        // first here.
        Cursor cq = database.query("DIARY", null, "VID=5", null, null, null, "TIMESTAMP DESC");
        if (cq.moveToFirst()) {
            do {
                TypeWeight tw = gson.fromJson(cq.getString(cq.getColumnIndex("TITLE")), type_weight);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(cq.getLong(cq.getColumnIndex("TIMESTAMP")));
                // Truncated to midnight so the day count compares calendar dates at the same time
                // of day as the parsed date.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                long diff = 0;
                if (date_start == null)
                    diff = 0;
                else {
                    diff = date_start.getTime() - calendar.getTimeInMillis();
                }

                // Day of pregnancy: an entry 140 days before date_start gives 280 - 140 = 140;
                // with no date diff is 0, so every entry counts as day 280.
                long t = 280 - Math.round((double) diff / TimeUnit.DAYS.toMillis(1));

                // Only days 0 to 294 reach the table; later entries, with negative t or beyond
                // 294, are skipped.
                if (t >= 0 && t <= 294) {
                    // row ids stay in step with the rows shown in the list
                    ids.add(cq.getInt(0));
                    arr_date.add(DateFormat.format(getString(R.string.date_format3), calendar).toString());
                    int weeks = (int) t / 7;
                    // Day 140 gives weeks 20 and 140 - 140 = 0 extra days.
                    arr_weeks.add(weeks+getString(R.string.w)+" "+((int)(t - weeks*7))+getString(R.string.d));

                    if (sp.getInt("unit_w", 0) == 1) {
                        // Rounded display value that also widens max and min so every listed
                        // weight fits the axis.
                        float curr = Math.round(tw.w * Converter.k * 10.0f) / 10.0f;
                        if (curr > max) max = curr;
                        if (curr < min) min = curr;
                        arr_w.add(curr+getString(R.string.lb));
                    } else {
                        float curr = Math.round(tw.w * 10.0f) / 10.0f;
                        if (curr > max) max = curr;
                        if (curr < min) min = curr;
                        arr_w.add(curr+getString(R.string.kg));
                    }

                    // Set by the first row that passes, which is the newest one because of the
                    // descending order.
                    if (this.curr == 0) this.curr = tw.w;

                    arr.add(tw.w);
                }
            } while (cq.moveToNext());
        }
        cq.close();

        // Walked from the last row backwards so chart points are added oldest first, in ascending
        // x order.
        cq = database.query("DIARY", null, "VID=5", null, null, null, "TIMESTAMP DESC");
        if (cq.moveToLast()) {
            do {
                TypeWeight tw = gson.fromJson(cq.getString(cq.getColumnIndex("TITLE")), type_weight);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(cq.getLong(cq.getColumnIndex("TIMESTAMP")));
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                long diff = 0;
                if (date_start == null)
                    diff = 0;
                else {
                    diff = date_start.getTime() - calendar.getTimeInMillis();
                }

                long t = 280 - Math.round((double) diff / TimeUnit.DAYS.toMillis(1));
                float curr = 0;
                // Week of pregnancy to one decimal; day 140 gives 20.0.
                float week = Converter.round1(t / 7f);

                // Points need a real pregnancy date and a week from 0 to 40, a narrower window
                // than the table's 294 days.
                if (date_start != null && week >= 0 && week <= 40) {
                    Entry en;
                    if (sp.getInt("unit_w", 0) == 1) {
                        curr = Converter.round1(tw.w * Converter.k);
                        en = new Entry(week, curr);
                    } else {
                        curr = Converter.round1(tw.w);
                        en = new Entry(week, curr);
                    }

                    main.add(en);
                }
            } while (cq.moveToPrevious());
        }
        cq.close();

        // Each change is a row minus the next, older row, e.g. arr [60.5, 59.8] gives 0.7 for the
        // first row.
        for (int i = 0; i < arr.size(); i++) {
            if (i+1 != arr.size()) {
                if (sp.getInt("unit_w", 0) == 1) {
                    arr_w2.add(Math.round(((arr.get(i)-arr.get(i+1))*Converter.k) * 10.0) / 10.0 + getString(R.string.lb));
                } else {
                    arr_w2.add(Math.round((arr.get(i)-arr.get(i+1)) * 10.0) / 10.0 + getString(R.string.kg));
                }

                if (arr.get(i)-arr.get(i+1) > 0) {
                    arr_color.add(true);
                } else {
                    arr_color.add(false);
                }
            }
            else {
                // The oldest row is compared with the starting weight w; with arr [60.5, 59.8] and
                // w 55 the last change is 4.8.
                if (w > 0) {
                    if (sp.getInt("unit_w", 0) == 1) {
                        arr_w2.add(Math.round(((arr.get(i)-w)*Converter.k) * 10.0) / 10.0 + getString(R.string.lb));
                    } else {
                        arr_w2.add(Math.round((arr.get(i)-w) * 10.0) / 10.0 + getString(R.string.kg));
                    }

                    if (arr.get(i)-w > 0) {
                        arr_color.add(true);
                    } else {
                        arr_color.add(false);
                    }
                }
                else {
                    arr_color.add(true);
                    arr_w2.add("-");
                }
            }
        }

        // curr here is the field, the newest in-range weight; it stays 0 and shows "-" when no row
        // passed the window.
        if (curr > 0) {
            if (sp.getInt("unit_w", 0) == 0) {
                ((TextView) rootView.findViewById(R.id.w2)).setText(Math.round(curr * 10.0f) / 10.0f + getString(R.string.kg));
            } else {
                ((TextView) rootView.findViewById(R.id.w2)).setText(Math.round(curr * Converter.k * 10.0f) / 10.0f + getString(R.string.lb));
            }
        } else
            ((TextView) rootView.findViewById(R.id.w2)).setText("-");

        // Total change is newest weight minus starting weight, e.g. 60.5 - 55 gives 5.5, scaled by
        // Converter.k in the second unit.
        if (curr > 0 && w > 0) {
            if (sp.getInt("unit_w", 0) == 0) {
                ((TextView) rootView.findViewById(R.id.w3)).setText(Math.round((curr - w) * 10.0) / 10.0 + getString(R.string.kg));
            } else {
                ((TextView) rootView.findViewById(R.id.w3)).setText(Math.round((curr - w) * Converter.k * 10.0) / 10.0 + getString(R.string.lb));
            }
        } else
            ((TextView) rootView.findViewById(R.id.w3)).setText("-");

        // The recorded weights are drawn as the third, green series after the two band edges.
        LineDataSet l3 = new LineDataSet(main, getString(R.string.input_your_weight));
        l3.setColor(ContextCompat.getColor(getContext(), R.color.md_green_400));
        l3.setCircleColor(ContextCompat.getColor(getContext(), R.color.md_green_400));
        l3.setLineWidth(2f);
        l3.setDrawValues(false);
        l3.setDrawCircles(true);

        dataSets.add(l3);

        LineData data = new LineData(dataSets);
        data.setDrawValues(false);
        mChart.setData(data);

        // max and min, as widened by the diary loop, are handed to the left axis after the data is
        // set.
        leftAxis.setAxisMaximum(max);
        leftAxis.setAxisMinimum(min);

        Description desc = new Description();
        desc.setText("");
        mChart.setDescription(desc);

        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.recycler);

        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setHasFixedSize(true);
        rv.addItemDecoration(new Divider(getActivity()));

        // The lists are already filled at this point, so the adapter shows every row on first
        // layout.
        adapter = new Adapter();
        rv.setAdapter(adapter);

        return rootView;
    }
}
