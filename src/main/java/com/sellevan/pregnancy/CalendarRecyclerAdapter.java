/*
 * Lays out a 42-cell month grid, six weeks of seven days, for a RecyclerView. The constructor and
 * setNewDataSource both call refreshDays. It fills days with a label for every cell, including
 * days from the neighbouring months, and fills m_days only for days of the shown month, leaving
 * the rest empty. onBindViewHolder sizes each cell to a sixth of MainActivity.height.
 */
package com.sellevan.pregnancy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CalendarRecyclerAdapter extends RecyclerView.Adapter<CalendarHolder> {
    /**
     * Static like the field of the same name in CalendarAdapter but separate from it, and set from
     * the default locale by every constructor.
     */
    public static int FIRST_DAY_OF_WEEK = 0; // Sunday = 0;
    public static long select;
    public final String[] months = {"January", "February", "March", "April", "May",
            "June", "July", "August", "September", "October", "November", "December"};
    public Calendar month;
    public Context mContext;
    public Map<Integer, Integer> ihm = new HashMap<>();
    public SharedPreferences sp;
    public int ty;
    public int tm;
    public int td;
    public int lastDayp;
    public String[] days;
    public String[] m_days;

    public CalendarRecyclerAdapter(Context c, Calendar monthCalendar, int ty, int tm, int td, int prevDay) {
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

        month = monthCalendar;
        mContext = c;
        // Must run before refreshDays, which reads DAY_OF_WEEK as the weekday of the 1st.
        month.set(Calendar.DAY_OF_MONTH, 1);

        refreshDays();
    }

    @Override
    public CalendarHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_item, parent, false);
        return new CalendarHolder(v);
    }

    @Override
    public void onBindViewHolder(CalendarHolder holder, int position) {

        holder.itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.height / 6));


    }


    @Override
    public int getItemCount() {
        return days.length;
    }

    /**
     * Unlike the constructor, this does not reset the day, so the Calendar passed in must already
     * be on the 1st for refreshDays to find the month's first weekday.
     */
    public void setNewDataSource(Calendar monthCalendar, int prevDay) {
        month = monthCalendar;
        lastDayp = prevDay;
        refreshDays();
        notifyDataSetChanged();
    }

    /**
     * Leading cells count back from lastDayp, used as the last day of the preceding month. Then
     * come days 1 to lastDay, then the next month from 1 until all 42 cells are filled.
     */
    public void refreshDays() {
        int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstDay = month.get(Calendar.DAY_OF_WEEK);
        days = new String[42];
        m_days = new String[42];
        int clickIndex = 0;
        // firstDay 1 is Sunday. With a Monday start this needs six leading cells: lastDayp 31
        // gives 26 to 31, and the month starts at index 6. With a Sunday start there are none, and
        // the month starts at index 0.
        if (firstDay <= 1) {
            for (int i = 0; i < FIRST_DAY_OF_WEEK * 6; i++) {
                days[i] = "" + (lastDayp - (FIRST_DAY_OF_WEEK * 6 - i) + 1);
                m_days[i] = "";
            }
            clickIndex += (FIRST_DAY_OF_WEEK * 6) + 1;
        } else {
            // Fills one slot more than the weekday offset, and the main loop, starting at
            // clickIndex - 1, overwrites the last one with day 1. For example, with the 1st on a
            // Wednesday (firstDay 4), a Sunday start and lastDayp 31, slots 0 to 3 get 29, 30, 31
            // and 32, then slot 3 becomes 1.
            for (int i = 0; i < firstDay - FIRST_DAY_OF_WEEK; i++) {
                days[i] = (lastDayp - (firstDay - FIRST_DAY_OF_WEEK - i) + 2) + "";
                m_days[i] = "";
            }
            clickIndex += firstDay - FIRST_DAY_OF_WEEK;
        }
        int day = 1;
        int nextDay = 1;
        for (int i = clickIndex - 1; i < days.length; i++) {
            if (day <= lastDay) {
                days[i] = "" + day;
                m_days[i] = "" + day;
            } else {
                days[i] = "" + nextDay;
                m_days[i] = "";
                nextDay++;
            }
            day++;
        }

    }

}
