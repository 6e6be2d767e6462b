/*
 * Shows months in a three-page ViewPager whose pages are CalendarView fragments for the previous,
 * current and next month. After a swipe comes to rest, all three pages shift one month in the
 * swipe's direction and the pager jumps back to the middle page without animation. The middle page
 * is therefore always the month on show, and the title follows it. onPageSelected only records the
 * page index, and the scroll-state callback acts on it once the pager is idle. onDestroy removes
 * the three fragments from the activity's fragment manager.
 */
package com.sellevan.pregnancy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.sellevan.pregnancy.other.InfinitePagerAdapter;

import java.util.Calendar;

public class CalendarNote extends Fragment {
    public ViewPager monthPage;
    public InfinitePagerAdapter monthPageAdapter;
    public Calendar curMonth;
    public CalendarView[] fragList;
    /**
     * Index of the page last selected: 0 or 2 means a swipe happened, 1 means none.
     */
    public int mSelectedPageIndex = PAGE_MIDDLE;
    public View root;
    public SharedPreferences sp;
    public static final int PAGE_MIDDLE = 1;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.main, menu);

    }

    /**
     * Every menu item is reported as handled, though no action is taken.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.calendar, container, false);

        fragList = new CalendarView[3];
        curMonth = Calendar.getInstance();
        getActivity().setTitle(DateFormat.format("MMM. yyyy", curMonth).toString());
        int year = curMonth.get(Calendar.YEAR);
        int month = curMonth.get(Calendar.MONTH);
        int day = curMonth.get(Calendar.DAY_OF_MONTH);
        // Clones so the neighbouring months can change without moving curMonth.
        Calendar leftMonth = (Calendar) curMonth.clone();
        Calendar rightMonth = (Calendar) curMonth.clone();
        // add moves month -1 in January into December of the year before, and +1 in December into
        // January of the next year, and keeps the day within the shorter month.
        leftMonth.add(Calendar.MONTH, -1);
        rightMonth.add(Calendar.MONTH, 1);
        // Every page gets its own month but the same year, month and day, taken from curMonth
        // before any shifting.
        fragList[0] = CalendarView.newInstance(leftMonth, year, month, day);
        fragList[1] = CalendarView.newInstance(curMonth, year, month, day);
        fragList[2] = CalendarView.newInstance(rightMonth, year, month, day);

        monthPage = (ViewPager) root.findViewById(R.id.pager);
        monthPage.setClipToPadding(false);
        monthPage.setPageMargin(2);
        // The adapter uses the activity's fragment manager rather than this fragment's child
        // manager, which is why onDestroy removes the pages there.
        monthPageAdapter = new InfinitePagerAdapter(getActivity().getSupportFragmentManager(), fragList);
        monthPage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mSelectedPageIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Acting only when idle keeps the pages from being reshuffled while a swipe is
                // still moving.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (mSelectedPageIndex < PAGE_MIDDLE) { // swipe right
                        fragList[0].onPreviousMonth();
                        fragList[1].onPreviousMonth();
                        fragList[2].onPreviousMonth();
                    } else if (mSelectedPageIndex > PAGE_MIDDLE) { // swipe left
                        fragList[0].onNextMonth();
                        fragList[1].onNextMonth();
                        fragList[2].onNextMonth();
                    }
                    // Without animation the snap back is not seen, and the shifted middle page now
                    // shows the adjacent month.
                    monthPage.setCurrentItem(PAGE_MIDDLE, false);
                    getActivity().setTitle(fragList[1].getCurrMonth());
                }
            }
        });
        monthPage.setAdapter(monthPageAdapter);
        monthPage.setCurrentItem(PAGE_MIDDLE, false);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each removal commits its own transaction. Any exception ends the block silently and
        // leaves the later entries in place.
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragList[0]).commit();
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragList[1]).commit();
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragList[2]).commit();
            fragList[0] = null;
            fragList[1] = null;
            fragList[2] = null;
            monthPage.removeAllViews();
        } catch (Exception e) {
        }
    }

}
