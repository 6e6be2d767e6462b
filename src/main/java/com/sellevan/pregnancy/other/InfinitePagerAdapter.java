/*
 * Serves a fixed array of calendar month fragments to a ViewPager. setCalendar refreshes slots 0,
 * 1 and 2 with the month before, the given month and the month after. Because getItemPosition
 * reports POSITION_NONE, each data change makes the pager treat every page as changed and rebuild
 * it.
 */
package com.sellevan.pregnancy.other;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.sellevan.pregnancy.CalendarView;

import java.util.Calendar;

public class InfinitePagerAdapter extends FragmentPagerAdapter {
    /**
     * Shared with the caller and read by position; getCount is simply its length.
     */
    public CalendarView[] fragList;

    public InfinitePagerAdapter(FragmentManager fm, CalendarView[] fragList) {
        super(fm);
        this.fragList = fragList;
    }

    /**
     * fragList must hold at least three views. All three receive the same day count, taken from
     * the given month, e.g. 31 for March.
     */
    public void setCalendar(Calendar calendar, int mCalendarViewHeight, int day,int today_day){
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar leftMonth;
        Calendar rightMonth;
        // Cloning leaves the caller's calendar unchanged while the neighbours are shifted.
        leftMonth=(Calendar)calendar.clone();
        rightMonth=(Calendar)calendar.clone();

        // previous and next month around the given one; add keeps the day within the shorter
        // month (31 March gives 28 or 29 February) and rolls the year over past either end.
        leftMonth.add(Calendar.MONTH,-1);
        rightMonth.add(Calendar.MONTH,1);

        fragList[0].updateUI(leftMonth, daysInMonth);
        fragList[1].updateUI(calendar, daysInMonth);
        fragList[2].updateUI(rightMonth, daysInMonth);
    }


    @Override
    public int getCount() {
        return fragList.length;
    }

    @Override
    public Fragment getItem(int position) {
        return fragList[position];
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
