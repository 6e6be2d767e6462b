/*
 * Supplies the cells of a month grid, one per position, from parallel arrays of day, month and
 * year numbers plus a per-day TypeCalendar record, all of which must cover getCount() positions.
 * The constructor stores these, moves the given Calendar to the 1st and works out the square icon
 * size wi once. getView then uses getIconView to place up to three icons in each of three rows of
 * a cell. A cell also shows the array_srok value whose date_str entry matches its date, is greyed
 * when its month differs from curr_m, and is coloured when it matches ty, tm and td.
 */
package com.sellevan.pregnancy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sellevan.pregnancy.type.TypeCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CalendarAdapter extends BaseAdapter {
    /**
     * Static and rewritten by every constructor from the default locale, so the last adapter built
     * decides the value any reader of this field sees.
     */
    public static int FIRST_DAY_OF_WEEK = 0; // Sunday = 0;
    public static long select;
    public final String[] months = {"January", "February", "March", "April", "May",
            "June", "July", "August", "September", "October", "November", "December"};
    public Calendar month;
    public Context mContext;
    public Map<Integer, Integer> ihm = new HashMap<>();
    public ArrayList<Integer> arr_mesto = new ArrayList<>();
    public ArrayList<Integer> arr_vid = new ArrayList<>();
    public LayoutInflater vi;
    public int ty;
    public int tm;
    public int td;
    public int lastDayp;
    public int[] days;
    public int[] days_m;
    public int[] days_y;
    public ArrayList<TypeCalendar> arr_cal;
    public ArrayList<Integer> array_srok;
    public ArrayList<String> date_str;
    public SharedPreferences sp;
    public int curr_m;
    public int wi;

    public CalendarAdapter(Context c, Calendar monthCalendar, int ty, int tm, int td, int prevDay, int[] days, int[] days_m, int[] days_y, int curr_m, ArrayList<TypeCalendar> arr_cal, ArrayList<Integer> array_srok, ArrayList<String> date_str) {
        sp = PreferenceManager.getDefaultSharedPreferences(c);

        if (Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY) {
            FIRST_DAY_OF_WEEK = 1; // Monday = 1
        } else {
            FIRST_DAY_OF_WEEK = 0; // Sunday = 0;
        }

        this.ty = ty;
        this.tm = tm;
        this.td = td;
        lastDayp = prevDay;
        this.days = days;
        this.days_m = days_m;
        this.curr_m = curr_m;
        this.days_y = days_y;
        this.arr_cal = arr_cal;
        this.array_srok = array_srok;
        this.date_str = date_str;

        month = monthCalendar;
        mContext = c;
        // The Calendar is kept by reference, so this also moves the caller's object to the 1st of
        // its month; the check in getView reads its YEAR and MONTH.
        month.set(Calendar.DAY_OF_MONTH, 1);

        vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        float paddingIcon = mContext.getResources().getDimension(R.dimen.padding_calendar_item);

        // Icon side length is the screen width split into 21 slots, so three icons per cell across
        // seven day columns, after taking one density unit per slot and the item padding off. At
        // width 1080 and density 3 that is (1080 - 63) / 21 = 48.4, rounded to 48, minus the
        // padding.
        // MainActivity sets width in its onCreate; opened without it, the screen's own width is taken.
        if (MainActivity.width == 0) MainActivity.width = mContext.getResources().getDisplayMetrics().widthPixels;
        float dpIcon = (MainActivity.width - (21 * Resources.getSystem().getDisplayMetrics().density)) / 21;
        wi = Math.round(dpIcon) - (int) paddingIcon;
        Log.e("="+(int) paddingIcon, Math.round((MainActivity.width - (21 * Resources.getSystem().getDisplayMetrics().density)) / 21) + "/" + wi);
    }


    public int getCount() {
        // One cell per entry of days; getView indexes days_m, days_y and arr_cal with the same
        // position, so each must be at least this long.
        return days.length;
    }

    /**
     * Builds a square icon of side wi, tinted by multiplying with the colour resource. A where of
     * 1 pins it left, 2 centres it and any other value pins it right; it is always centred
     * vertically in its RelativeLayout row.
     */
    public ImageView getIconView(int id, int color, int where) {
        ImageView icon;
        icon = new ImageView(mContext);
        icon.setImageResource(id);
        icon.setColorFilter(ContextCompat.getColor(mContext, color), PorterDuff.Mode.MULTIPLY);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(wi, wi);
        if (where == 1) layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        else if (where == 2) layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        else layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        icon.setLayoutParams(layoutParams);
        return icon;
    }


    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // The grid may hand back a recycled cell, so every visual state is reset below: white
        // background, srok hidden, icon rows emptied. Without the reset, icons and numbers from an
        // earlier day would stay on the cell.
        View v = convertView;


        if (v == null) {
            v = vi.inflate(R.layout.calendar_item, parent, false);
        }
        RelativeLayout relLayout = (RelativeLayout) v.findViewById(R.id.body);
        LinearLayout mainLayout = (LinearLayout) v.findViewById(R.id.main);
        relLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        TextView dayView = (TextView) v.findViewById(R.id.date);
        // Six rows share the height, so MainActivity.height 1200 gives 200-pixel cells; integer
        // division drops any remainder.
        v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.height / 6));
        (v.findViewById(R.id.srok)).setVisibility(View.GONE);
        ((RelativeLayout) v.findViewById(R.id.ll1)).removeAllViews();
        ((RelativeLayout) v.findViewById(R.id.ll2)).removeAllViews();
        ((RelativeLayout) v.findViewById(R.id.ll3)).removeAllViews();
        // Key has no zero padding, e.g. 2024-3-5, and must match the date_str entries exactly;
        // index also points into array_srok, so both lists must stay aligned.
        String key = days_y[position] + "-" + days_m[position] + "-" + days[position];
        int index = date_str.indexOf(key);
        if (index >= 0) {
            (v.findViewById(R.id.srok)).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.srok)).setText("" + String.valueOf(array_srok.get(index)));
        }


        // Top row: note centred, pill left, test right. test is one field, so value 1 and value 2
        // never both show, and other values show nothing.
        if (arr_cal.get(position).note == 1)
            ((RelativeLayout) v.findViewById(R.id.ll1)).addView(getIconView(R.drawable.ic_event_note_white_24dp, R.color.md_amber_400, 2));
        if (arr_cal.get(position).pill == 1)
            ((RelativeLayout) v.findViewById(R.id.ll1)).addView(getIconView(R.drawable.ic_pill_24, R.color.md_light_blue_400, 1));
        if (arr_cal.get(position).test == 1)
            ((RelativeLayout) v.findViewById(R.id.ll1)).addView(getIconView(R.drawable.ic_pressure, R.color.md_deep_orange_400, 3));
        if (arr_cal.get(position).test == 2)
            ((RelativeLayout) v.findViewById(R.id.ll1)).addView(getIconView(R.drawable.ic_test_24, R.color.md_green_400, 3));


        // Middle row: symp, fitness and mood are 1-based indexes into the Constants icon arrays,
        // with 0 for none; for example, symp 3 draws Constants.icons[2].
        if (arr_cal.get(position).symp > 0)
            ((RelativeLayout) v.findViewById(R.id.ll2)).addView(getIconView(Constants.icons[arr_cal.get(position).symp - 1], R.color.md_deep_orange_400, 1));
        if (arr_cal.get(position).fitness > 0)
            ((RelativeLayout) v.findViewById(R.id.ll2)).addView(getIconView(Constants.icons3[arr_cal.get(position).fitness - 1], R.color.md_light_blue_400, 2));
        if (arr_cal.get(position).mood > 0)
            ((RelativeLayout) v.findViewById(R.id.ll2)).addView(getIconView(Constants.icons2[arr_cal.get(position).mood - 1], R.color.md_amber_400, 3));


        // Bottom row: weight left, love centre, doctor right, each shown only for value 1.
        if (arr_cal.get(position).weig == 1)
            ((RelativeLayout) v.findViewById(R.id.ll3)).addView(getIconView(R.drawable.ic_weight_24, R.color.md_amber_400, 1));
        if (arr_cal.get(position).love == 1)
            ((RelativeLayout) v.findViewById(R.id.ll3)).addView(getIconView(R.drawable.ic_love_24, R.color.md_deep_orange_400, 2));
        if (arr_cal.get(position).doctor == 1)
            ((RelativeLayout) v.findViewById(R.id.ll3)).addView(getIconView(R.drawable.ic_doctor_24, R.color.md_light_blue_400, 3));

        // Cells from neighbouring months get a light grey on all three layers.
        if (days_m[position] != curr_m) {
            relLayout.setBackgroundColor(Color.parseColor("#FAFAFA"));
            mainLayout.setBackgroundColor(Color.parseColor("#FAFAFA"));
            v.setBackgroundColor(Color.parseColor("#FAFAFA"));
        } else {
            int color;
            // Only cells of curr_m reach this test. It compares the shown month's year and month
            // with ty and tm, and the cell's day with td. A match gets colorPrimary under prim_50;
            // every other cell is plain white.
            if (month.get(Calendar.YEAR) == ty && month.get(Calendar.MONTH) == tm && days[position] == td) {

                mainLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                color = ContextCompat.getColor(mContext, R.color.prim_50);
            } else {

                mainLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
                color = ContextCompat.getColor(mContext, R.color.white);
            }
            relLayout.setBackgroundColor(color);
        }
        dayView.setText(days[position] + "");


        return v;
    }


}
