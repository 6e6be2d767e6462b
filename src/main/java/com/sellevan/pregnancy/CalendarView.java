/*
 * Shows one month as a fixed 6-by-7 grid of dates and marks each cell with the diary entries
 * recorded on that day. calculate() moves the shared calendar back to the first visible cell,
 * fills the day, month and year arrays and a list of per-day flags, and then returns calendar to
 * the 1st of the shown month. The CalendarAdapter receives these arrays and lists once, in
 * onCreateView. Later, swipes, menu items and onResume refill the same objects in place and call
 * updateCurrentMonth() so the grid redraws. ui() must run after sp, database and calendarLayout
 * are set, because it reads all three.
 */
package com.sellevan.pregnancy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevan.pregnancy.type.TypeCalendar;
import com.sellevan.pregnancy.type.TypeSymp;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarView extends Fragment {

	/**
	 * Read from the "first_day" preference in ui(): 1 puts Monday in the first column, and any
	 * other value puts Sunday there. Being static, the value is shared by every instance of this
	 * fragment.
	 */
	public static int FIRST_DAY_OF_WEEK = 1;

	/**
	 * Parses the stored last-menstruation date, so that column must hold text like 2024-01-10.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * One "year-month-day" string per week, starting from the last menstruation date. The month is
	 * zero-based and nothing is zero-padded, so 10 January 2024 becomes "2024-0-10".
	 */
	public ArrayList<String> date_str = new ArrayList<String>();
	/**
	 * Week numbers 0 to 42, kept in step with date_str index by index.
	 */
	public ArrayList<Integer> array_srok = new ArrayList<Integer>();
	public Calendar calendar;
	public Calendar month;
	public CalendarAdapter adapter;
	/**
	 * Day of month for each of the 42 grid cells; days_m and days_y hold the zero-based month and
	 * the year at the same index.
	 */
	public int[] days = new int[42];
	public int[] days_m = new int[42];
	public int[] days_y = new int[42];
	/**
	 * Per-cell lookup key year*10000 + zero-based month*100 + day, so 15 March 2024 is 20240215;
	 * calculate() uses it to find the cell for a diary timestamp.
	 */
	public ArrayList<Integer> arr_dates = new ArrayList<Integer>();
	/**
	 * One TypeCalendar per cell, zeroed on every calculate() and then flagged from DIARY rows.
	 */
	public ArrayList<TypeCalendar> arr_cal = new ArrayList<TypeCalendar>();
	public int tm;
	public int td;
	public int ty;
	public Calendar sel;
	public Gson gson;
	public Type type_symp;
	public GridView gridview;
	public SharedPreferences sp;
	public View calendarLayout;
	public ProgressDialog dialog;

	public DB db;
	public SQLiteDatabase database;
	public GestureDetectorCompat detector;

	@Override
	public void onResume() {
		super.onResume();
		// The "refresh" flag is cleared before ui() reruns, so the header labels and week list are
		// rebuilt only once per change to settings.
		if (sp.getBoolean("refresh", false)) {
			sp.edit().putBoolean("refresh", false).commit();
			ui();
		}
		calculate();
		updateCurrentMonth();

	}

	/**
	 * Packs the start time and the ty, tm and td values into the arguments, where onCreate reads
	 * them back.
	 */
	public static CalendarView newInstance(Calendar c, int ty, int tm, int td) {
		CalendarView fragment = new CalendarView();
		Bundle args = new Bundle();
		args.putLong("time", c.getTimeInMillis());
		args.putInt("ty", ty);
		args.putInt("tm", tm);
		args.putInt("td", td);
		fragment.setArguments(args);
		return fragment;
	}

	private void onSwipeBottom() {

	}

	private void onSwipeLeft() {
		// Left swipe moves forward a month; the toolbar title is read after the move, so it shows
		// the new month.
		onNextMonth();
		((CalDiary) getActivity()).toolbar.setTitle(getCurrMonth());
	}

	private void onSwipeRight() {
		onPreviousMonth();
		((CalDiary) getActivity()).toolbar.setTitle(getCurrMonth());
	}

	private void onSwipeTop() {

	}

	/**
	 * Length of the month that was shown before the last next or previous move.
	 */
	public int max;

	/**
	 * Rebuilds the grid for the month in calendar and leaves calendar on that month's 1st at
	 * midnight. The range query and the indexOf lookup both depend on the same 42 cells that
	 * arr_dates describes.
	 */
	public void calculate() {
		arr_cal.clear();
		arr_dates.clear();
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Sunday is 1 and Saturday is 7, so weekday tells how many cells come before the 1st.
		int weekday = calendar.get(Calendar.DAY_OF_WEEK);
		// Days to step back when the 1st is a Sunday in a Monday-first grid: 6 when
		// FIRST_DAY_OF_WEEK is 1, and 0 otherwise, so no shift happens.
		int sundayShift = (FIRST_DAY_OF_WEEK) * 6;

		if (weekday > 1) {
			// Steps back to the first column's weekday. Example: in a Monday-first grid with the
			// 1st on a Wednesday, weekday is 4, so the grid starts 4-2 = 2 days earlier, on Monday.
			calendar.add(Calendar.DAY_OF_MONTH, (weekday - (FIRST_DAY_OF_WEEK + 1)) * -1);
		} else {
			if (sundayShift > 0) {
				calendar.add(Calendar.DAY_OF_MONTH, sundayShift * -1);

			}

		}
		// Start of the first cell; end below is midnight after the last cell (excluded), and together
		// they bound the DIARY query.
		long start = calendar.getTimeInMillis();
		for (int i = 0; i < 42; i++) {
			arr_dates.add(calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100
					+ calendar.get(Calendar.DAY_OF_MONTH));
			days[i] = calendar.get(Calendar.DATE);
			days_m[i] = calendar.get(Calendar.MONTH);
			days_y[i] = calendar.get(Calendar.YEAR);
			arr_cal.add(new TypeCalendar(0, 0, 0, 0, 0, 0, 0, 0, 0));
			calendar.add(Calendar.DAY_OF_MONTH, 1);

		}
		long end = calendar.getTimeInMillis();

		// move back to the first day of the month
		if (weekday > 1) {
			// Undoes the loop's 42 steps and the earlier shift. With weekday=4 and FIRST_DAY_OF_WEEK=1
			// the grid began 2 days before the 1st; adding 4-42-2 = -40 to that start + 42 lands
			// back on the 1st.
			calendar.add(Calendar.DAY_OF_MONTH, weekday - 42 - (FIRST_DAY_OF_WEEK + 1));
		} else {
			calendar.add(Calendar.DAY_OF_MONTH, sundayShift - 42);
		}

		// Rows come in TIMESTAMP order, so when several rows of the same kind fall on one day, the
		// last one sets that day's symp, fitness or mood value.
		Cursor cr = database.query("DIARY", null, "TIMESTAMP>=? AND TIMESTAMP<?", new String[] { start + "",
				end + "" }, null, null, "TIMESTAMP");
		if (cr.moveToFirst()) {
			do {

				long timestamp = cr.getLong(cr.getColumnIndex("TIMESTAMP"));
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(timestamp);

				// Builds the same key format as arr_dates so the entry maps to its grid cell.
				int sel_d = (c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH));
				int array_id = arr_dates.indexOf(sel_d);
				TypeCalendar tc = arr_cal.get(array_id);
				Cursor cur_s1;
				// VID selects which flag of the cell to set. Kinds 4, 6 and 8 store SPR column 3
				// plus 1, so 0 always means no entry and an SPR value of 0 becomes 1.
				switch (cr.getInt(cr.getColumnIndex("VID"))) {
				case 1:
					tc.note = 1;
					break;
				case 2:
					tc.doctor = 1;
					break;
				case 3:
					tc.pill = 1;
					break;
				case 4:
					// For symptom rows, TITLE holds JSON for a TypeSymp whose id_symp points into
					// SPR.
					TypeSymp symp = gson.fromJson(cr.getString(cr.getColumnIndex("TITLE")), type_symp);
					cur_s1 = database.query("SPR", null, "id=" + symp.id_symp, null, null, null, null);
					if (cur_s1.moveToFirst()) {
						tc.symp = cur_s1.getInt(3) + 1;
					}
					cur_s1.close();
					break;
				case 5:
					tc.weig = 1;
					break;
				case 6:
					cur_s1 = database.query("SPR", null, "id=" + cr.getInt(cr.getColumnIndex("ID_SPR")), null, null,
							null, null);
					if (cur_s1.moveToFirst()) {
						tc.fitness = cur_s1.getInt(3) + 1;
					}
					cur_s1.close();
					break;

				case 7:
					tc.love = 1;
					break;

				case 8:
					cur_s1 = database.query("SPR", null, "id=" + cr.getInt(cr.getColumnIndex("ID_SPR")), null, null,
							null, null);
					if (cur_s1.moveToFirst()) {
						tc.mood = cur_s1.getInt(3) + 1;
					}
					cur_s1.close();
					break;

				case 9:
					tc.test = 1;
					break;

				// A test (AddTest) takes the same slot as the pressure, drawn with its own icon.
				case 10:
					tc.test = 2;
					break;

				}
				arr_cal.set(array_id, tc);
			} while (cr.moveToNext());
		}

		cr.close();
	}

	public String getCurrMonth() {

		// Labels the month that calendar sits on, which is its 1st after calculate(), for example
		// "Mar. 2024".
		return DateFormat.format("MMM. yyyy", calendar).toString();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		calendar = Calendar.getInstance();
		// The start time comes from newInstance; if the argument is missing, calendar falls back
		// to time 0.
		calendar.setTimeInMillis(getArguments().getLong("time", 0));
		ty = getArguments().getInt("ty", 0);
		tm = getArguments().getInt("tm", 0);
		td = getArguments().getInt("td", 0);

		// Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		calendarLayout = (LinearLayout) inflater.inflate(R.layout.calendar_layout, container, false);
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		gson = new Gson();
		type_symp = new TypeToken<TypeSymp>() {
		}.getType();
		// The database and preferences are opened here, before ui() and calculate() need them.
		db = new DB(getActivity());
		database = db.getWritableDatabase();
		ui();
		gridview = (GridView) calendarLayout.findViewById(R.id.gridview);

		// Steps back a month only to read its length, which is passed to the adapter as max1, then
		// returns to the current month.
		calendar.add(Calendar.MONTH, -1);
		int max1 = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		calendar.add(Calendar.MONTH, +1);
		// Must run before the adapter is built, since the adapter gets the arrays and lists that
		// calculate() fills.
		calculate();
		adapter = new CalendarAdapter(getActivity(), calendar, ty, tm, td, max1, days, days_m,
				days_y, calendar.get(Calendar.MONTH), arr_cal, array_srok, date_str);
		MainActivity.height = sp.getInt("size", 0);

		gridview.setAdapter(adapter);
		// Records the largest grid height ever measured in the "size" preference and
		// MainActivity.height, refreshes the grid when it grows, and removes itself after the
		// first layout pass.
		gridview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {

				if (gridview.getHeight() > sp.getInt("size", 0)) {
					MainActivity.height = gridview.getHeight();
					sp.edit().putInt("size", gridview.getHeight()).commit();
					adapter.notifyDataSetChanged();
				}
				gridview.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			}
		});

		detector = new GestureDetectorCompat(getContext(), new MyGestureListener());

		gridview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				// Returning false lets the GridView still handle taps and scrolling after the
				// gesture detector has seen the event.
				return false;
			}

		});

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {


				// The clicked cell's year, zero-based month and day come from the arrays at the
				// same position, so cells from the next or previous month open their own date.
				int year = days_y[position];
				int month = days_m[position];
				int day = days[position];


				CustomBottomSheetDialogFragment customBottomSheetDialogFragment = CustomBottomSheetDialogFragment
						.newInstance(year, month, day);
				customBottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "Dialog");

			}
		});
		gridview.setVerticalScrollBarEnabled(false);
		((CalDiary) getActivity()).toolbar.setTitle(getCurrMonth());
		return calendarLayout;
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Both thresholds are raw pixel distance and pixels per second.
		 */
		public static final int SWIPE_THRESHOLD = 100;
		public static final int SWIPE_VELOCITY_THRESHOLD = 100;

		public MyGestureListener() {
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down is needed for the detector to report the following fling.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float diffY = e2.getY() - e1.getY();
			float diffX = e2.getX() - e1.getX();
			// The larger axis decides the gesture. Example: a move of 150 px to the right and 40
			// px down at 300 px/s counts as a right swipe, so the previous month opens.
			if (Math.abs(diffX) > Math.abs(diffY)) {
				if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffX > 0) {
						onSwipeRight();
					} else {
						onSwipeLeft();
					}
				}
			} else {
				if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffY > 0) {
						onSwipeBottom();
					} else {
						onSwipeTop();
					}
				}
			}
			return true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public final void onNextMonth() {

		// max is taken before the move, so it holds the length of the month being left.
		max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		calendar.add(Calendar.MONTH, 1);
		// Sets the 1st after adding a month, so calculate() starts from a clean day even when the
		// old date was the 31st.
		calendar.set(Calendar.DATE, 1);
		calculate();
		updateCurrentMonth();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.next:
			// Menu arrows go through the swipe handlers, so the toolbar title changes along with
			// the month.
			onSwipeLeft();
			break;
		case R.id.prev:
			onSwipeRight();
			break;
		}
		return true;
	}

	public final void onPreviousMonth() {

		max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		calendar.add(Calendar.MONTH, -1);
		calendar.set(Calendar.DATE, 1);
		calculate();
		updateCurrentMonth();

	}

	public void ui() {

		// With no saved preference the value is 0, which gives a Sunday-first header.
		FIRST_DAY_OF_WEEK = sp.getInt("first_day", 0);
		if (FIRST_DAY_OF_WEEK == 1) {
			((TextView) calendarLayout.findViewById(R.id.w1)).setText(getResources().getString(R.string.mon));
			((TextView) calendarLayout.findViewById(R.id.w2)).setText(getResources().getString(R.string.tue));
			((TextView) calendarLayout.findViewById(R.id.w3)).setText(getResources().getString(R.string.wed));
			((TextView) calendarLayout.findViewById(R.id.w4)).setText(getResources().getString(R.string.thu));
			((TextView) calendarLayout.findViewById(R.id.w5)).setText(getResources().getString(R.string.fri));
			((TextView) calendarLayout.findViewById(R.id.w6)).setText(getResources().getString(R.string.sat));
			((TextView) calendarLayout.findViewById(R.id.w7)).setText(getResources().getString(R.string.sun));
		} else {
			((TextView) calendarLayout.findViewById(R.id.w1)).setText(getResources().getString(R.string.sun));
			((TextView) calendarLayout.findViewById(R.id.w2)).setText(getResources().getString(R.string.mon));
			((TextView) calendarLayout.findViewById(R.id.w3)).setText(getResources().getString(R.string.tue));
			((TextView) calendarLayout.findViewById(R.id.w4)).setText(getResources().getString(R.string.wed));
			((TextView) calendarLayout.findViewById(R.id.w5)).setText(getResources().getString(R.string.thu));
			((TextView) calendarLayout.findViewById(R.id.w6)).setText(getResources().getString(R.string.fri));
			((TextView) calendarLayout.findViewById(R.id.w7)).setText(getResources().getString(R.string.sat));
		}

		// weekly dates counted from the last menstruation date
		Cursor c = database.query("SETT", null, null, null, null, null, null);
		// Reads only the first SETT row. When its date is empty, array_srok and date_str keep
		// their previous contents.
		if (c.moveToFirst()) {
			String in = c.getString(c.getColumnIndex("DATE_MENSTR"));

			if (in == null || in.equals("")) {

			} else {

				Date date;
				try {
					date = dateFormat.parse(c.getString(c.getColumnIndex("DATE_MENSTR")));
					Calendar mCalendar = Calendar.getInstance();
					mCalendar.setTimeInMillis(date.getTime());
					// The lists are cleared only after a successful parse; on a ParseException
					// they keep their old entries.
					array_srok.clear();
					date_str.clear();
					// Runs for gm = 0 through 42 inclusive, so 43 weekly entries, each 7 days
					// after the one before.
					for (int gm = 0; gm <= 42; gm++) {
						array_srok.add(gm);
						date_str.add(mCalendar.get(Calendar.YEAR) + "-" + mCalendar.get(Calendar.MONTH) + "-"
								+ mCalendar.get(Calendar.DAY_OF_MONTH));
						mCalendar.add(Calendar.DAY_OF_MONTH, 7);
					}

				} catch (ParseException e) {
					e.printStackTrace();
				}

			}

		}

	}

	public void updateCurrentMonth() {

		// Tells the adapter which zero-based month is current, so it can tell the month's own
		// cells from the padding cells.
		adapter.curr_m = calendar.get(Calendar.MONTH);
		adapter.notifyDataSetChanged();
	}

	public void updateUI(Calendar cal, int daysInMonth) {
		if (getView() == null) {
			return;
		}

		// Swaps in the given calendar and redraws without calling calculate(), so the cell arrays
		// still describe the old grid.
		calendar = cal;

		adapter.notifyDataSetChanged();

	}

}
