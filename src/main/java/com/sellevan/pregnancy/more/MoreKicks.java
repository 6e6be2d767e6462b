/*
 * Shows kick-counting sessions from the KICK table, newest first, in a ListView and deletes an
 * entry after confirmation. get_init opens the database and rebuilds the shared arr. It also
 * records the start time and kick count of an unfinished session, one whose end column is 0, in
 * start and kicks, and resets both to 0 when no such session exists. onCreate calls get_init
 * before creating AdapterKick, so the adapter reads the already-filled list when it is attached.
 * calc_mill formats millisecond spans for the duration column.
 */
package com.sellevan.pregnancy.more;

import com.sellevan.pregnancy.other.ToolbarHelper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.Help;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.type.TypeKick;

import java.util.ArrayList;

public class MoreKicks extends AppCompatActivity {
	public ListView lvMain;
	public Toolbar toolbar;

	public int p = 0;
	public int per = 0;
	public int SD3 = 0;
	public int SM3 = 0;
	public int SY3 = 0;
	public int SMin3 = 0;
	public int SH3 = 12;

	public MenuItem favoriteItem;

	public DB db;
	public SQLiteDatabase database;

	/**
	 * Start time from column 1 of an open session, or 0 when every session is finished; kicks
	 * holds that session's count.
	 */
	public long start = 0;

	public int kicks = 0;

	public TextView date_end, quant2;

	public String time_format;

	/**
	 * Sessions newest first; AdapterKick reads this list directly.
	 */
	public ArrayList<TypeKick> arr = new ArrayList<>();
	public AdapterKick boxAdapter;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.more_kicks);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ToolbarHelper.setupToolbar(this, toolbar, true, false, R.drawable.ic_arrow_back_white_24dp);
		toolbar.setTitle(getString(R.string.kick));

		if (DateFormat.is24HourFormat(this))
			time_format = "kk:mm";
		else
			time_format = "hh:mma";

		// get_init never touches boxAdapter, so it can run before the adapter exists.
		get_init();

		boxAdapter = new AdapterKick();

		lvMain = (ListView) findViewById(R.id.listview);

		lvMain.setAdapter(boxAdapter);
	}

	/**
	 * Splits milliseconds into whole hours, minutes and seconds, dropping leftover milliseconds.
	 * 3,900,000 gives 1 hour and 5 minutes, with seconds omitted. 125,000 gives 2 minutes and 5
	 * seconds. Unlike calc_sec, zero seconds are still shown beside minutes, so 120,000 gives 2
	 * minutes and 0 seconds, and 45,500 gives 45 seconds.
	 */
	public String calc_mill(long mills) {

		int rest = 0;
		int hours = (int) (mills / 3600000);
		rest = (int) (mills - hours * 3600000);
		int min = rest / 60000;
		rest = rest - min * 60000;
		int sec = rest / 1000;
		if (hours > 0) {
			return hours + getString(R.string.h) + " " + min + getString(R.string.min);
		} else if (min > 0) {
			return min + getString(R.string.min) + " " + sec + getString(R.string.s);
		} else {
			return sec + getString(R.string.s);
		}
	}

	class AdapterKick extends BaseAdapter {
		/**
		 * Taken from the enclosing activity when the adapter is constructed.
		 */
		public LayoutInflater lInflater = (LayoutInflater) MoreKicks.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public AdapterKick() {
		}

		@Override
		public int getCount() {
			return arr.size();
		}

		@Override
		public Object getItem(int position) {
			return arr.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, not the database id, which is carried in TypeKick
			// instead.
			return position;
		}

		public TypeKick getProduct(int position) {
			return ((TypeKick) getItem(position));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when one is offered; all four text fields are rewritten below,
			// so no stale text remains.
			View view = convertView;
			if (view == null) {
				view = lInflater.inflate(R.layout.item_kick2, parent, false);
			}

			final TypeKick p = getProduct(position);

			((TextView) view.findViewById(R.id.t2)).setText(p.time);
			((TextView) view.findViewById(R.id.t1)).setText(p.date);
			((TextView) view.findViewById(R.id.t3)).setText(p.dur);
			((TextView) view.findViewById(R.id.t4)).setText(p.kicks);

			// The listener is replaced on every bind so a recycled row deletes the entry it
			// currently shows.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					AlertDialog.Builder adb = new AlertDialog.Builder(MoreKicks.this);
					adb.setMessage(getString(R.string.do_you_want_to_delete));
					adb.setTitle(getString(R.string.delete));

					adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							database.close();
							SQLiteOpenHelper helper = new DB(MoreKicks.this);
							database = helper.getWritableDatabase();
							// Removes the KICK row whose id matches the tapped entry, then reloads the list.
							database.delete("KICK", "id=" + p.id, null);
							get_init();
							boxAdapter.notifyDataSetChanged();
						}
					});
					adb.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int which) {

								}
							});
					adb.create().show();
				}
			});


			return view;
		}

		public void drop() {
			arr.remove(this);
		}

	}

	/**
	 * The query sorts ascending by START and the cursor is walked backwards, so arr is newest
	 * first. Column 1 is the start, 2 the end (0 while running), 3 the kick count and 4 a time
	 * used for the running duration. A finished session shows its time as a start–end range and
	 * its duration as end minus start.
	 */
	public void get_init() {
		boolean start_yes = false;

		arr.clear();

		if (database != null) database.close();
		db = new DB(this);
		database = db.getWritableDatabase();

		Cursor cursor = database.query("KICK", null, null, null, null, null, "START");

		if (cursor.moveToLast()) {
			do {
				// Rows are visited newest to oldest, so if several are open the oldest one is
				// assigned last and its start and kicks win. A running session's duration uses
				// column 4 minus the start, or " - " when column 4 is 0.
				if (cursor.getLong(2) == 0) {
					start_yes = true;
					start = cursor.getLong(1);
					kicks = cursor.getInt(3);

					arr.add(new TypeKick(cursor.getInt(0), DateFormat.format(getString(R.string.date_format), cursor.getLong(1)).toString(),
							DateFormat.format(time_format, cursor.getLong(1)).toString(),
							cursor.getLong(4) > 0 ? calc_mill(cursor.getLong(4) - cursor.getLong(1)) : " - ",
							String.valueOf(cursor.getInt(3)),
							true));

				} else {
					arr.add(new TypeKick(cursor.getInt(0),
							DateFormat.format(getString(R.string.date_format), cursor.getLong(1)).toString(),
							DateFormat.format(time_format, cursor.getLong(1)) + " - " + DateFormat.format(time_format, cursor.getLong(2)),
							calc_mill(cursor.getLong(2) - cursor.getLong(1)),
							String.valueOf(cursor.getInt(3)),
							false
					));
				}
			} while (cursor.moveToPrevious());
		}

		// No open session was found, so stale values from an earlier load are cleared.
		if (!start_yes) {
			start = 0;
			kicks = 0;
		}

		cursor.close();
		// The divider is hidden on every load, whatever the data.
		findViewById(R.id.div).setVisibility(View.GONE);

		if (arr.size() > 0) {
			((TextView) findViewById(R.id.nodata)).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.nodata)).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_kick, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.help:
				Intent intent = new Intent(this, Help.class);
				Bundle extras = new Bundle();
				// Help receives 1 under "key"; MoreKegel passes 2 to the same screen.
				extras.putInt("key", 1);
				intent.putExtras(extras);
				startActivity(intent);
				break;
		}

		return true;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

}
