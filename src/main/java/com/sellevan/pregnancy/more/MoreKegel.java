/*
 * Lists recorded Kegel sessions from the KEGEL table, newest first, in a RecyclerView, and deletes
 * a session when its row is tapped and confirmed. get_init reloads the shared arr that
 * AdapterKegel reads directly and then notifies the adapter. It runs once at the end of onCreate
 * and again after every delete. calc_sec turns a stored duration in seconds into display text, and
 * the help menu opens Help with 2 under "key".
 */
package com.sellevan.pregnancy.more;

import com.sellevan.pregnancy.other.ToolbarHelper;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.Help;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.other.Divider;
import com.sellevan.pregnancy.type.TypeKegel;

import java.util.ArrayList;

public class MoreKegel extends AppCompatActivity {

	public SQLiteDatabase database;
	public DB db;
	public RecyclerView lvMain;

	public Toolbar toolbar;

	public AdapterKegel boxAdapter;

	public int r;
	public int time;

	public AlertDialog adb_dialog;
	public SharedPreferences sp;

	/**
	 * Chosen once in onCreate from the device's 24-hour setting; "hh:mma" adds the AM/PM marker.
	 */
	public String time_format;

	/**
	 * Sessions in display order (newest first); AdapterKegel indexes into this list directly.
	 */
	public ArrayList<TypeKegel> arr = new ArrayList<>();

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.more_kegel);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ToolbarHelper.setupToolbar(this, toolbar, true, false, R.drawable.ic_arrow_back_white_24dp);
		toolbar.setTitle(getString(R.string.kegel));

		if (DateFormat.is24HourFormat(this))
			time_format = "kk:mm";
		else
			time_format = "hh:mma";

		db = new DB(this);
		database = db.getWritableDatabase();

		// Created before get_init runs, because get_init calls notifyDataSetChanged on it.
		boxAdapter = new AdapterKegel();
		lvMain = (RecyclerView) findViewById(R.id.listview);

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
		lvMain.setLayoutManager(mLayoutManager);
		lvMain.setHasFixedSize(true);

		lvMain.addItemDecoration(new Divider(this));

		lvMain.setAdapter(boxAdapter);

		get_init();

	}

	/**
	 * Splits seconds into hours, minutes and seconds and shows at most two units, passing the last
	 * unit's resource last. For 3725, hours is 1, the remainder 125
	 * gives 2 minutes, and the 5 seconds are dropped. 125 gives 2 minutes and 5 seconds, 120 gives
	 * only 2 minutes, and 45 or 0 gives seconds alone.
	 */
	public String calc_sec(int time_sec) {

		int rest = 0;
		int hours = time_sec / 3600;
		rest = time_sec - hours * 3600;
		int min = rest / 60;
		rest = rest - min * 60;
		int sec = rest;
		if (hours > 0) {
			return hours + getString(R.string.h) + " " + min + getString(R.string.min);
		} else if (min > 0) {
			if (sec != 0) {
				return min + getString(R.string.min) + " " + sec + getString(R.string.s);
			} else {
				return min + getString(R.string.min);
			}
		} else {
			return sec + getString(R.string.s);
		}
	}

	public class AdapterKegel extends RecyclerView.Adapter<AdapterKegel.VersionViewHolder> {

		@Override
		public VersionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_kegel, viewGroup, false);
			return new VersionViewHolder(v);
		}

		class VersionViewHolder extends RecyclerView.ViewHolder {

			public TextView t2, t3, t4, t5;

			public VersionViewHolder(View v) {
				super(v);
				t2 = (TextView) v.findViewById(R.id.t2);
				t5 = (TextView) v.findViewById(R.id.t5);
				t3 = (TextView) v.findViewById(R.id.t3);
				t4 = (TextView) v.findViewById(R.id.t4);
			}
		}

		@Override
		public void onBindViewHolder(final VersionViewHolder holder, int position) {

			// Final because the delete listener below captures it to find the row's id.
			final TypeKegel p = arr.get(position);

			holder.t2.setText(DateFormat.format(getString(R.string.date_format3), p.mls));
			holder.t5.setText(DateFormat.format(time_format, p.mls));
			holder.t3.setText(calc_sec(p.dur));

			// Counts 0 to 14 show as levels 1 to 15 (0 becomes level 1), and any larger count
			// shows the custom-level text.
			if (p.count <= 14) {
				holder.t4.setText(getString(R.string.level) + " " + (p.count + 1));
			} else {
				holder.t4.setText(getString(R.string.custom_level));
			}

			// Even positions get a white background and odd positions grey; both colours are set
			// explicitly so recycled rows never keep the wrong one.
			if (position % 2 == 0)
				holder.itemView.setBackgroundColor(ContextCompat.getColor(MoreKegel.this, R.color.white));
			else
				holder.itemView.setBackgroundColor(ContextCompat.getColor(MoreKegel.this, R.color.md_grey_100));

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					AlertDialog.Builder adb = new AlertDialog.Builder(MoreKegel.this);
					adb.setMessage(getString(R.string.do_you_want_to_delete));
					adb.setTitle(getString(R.string.delete));

					adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Reassigns the activity's database field, so the get_init that
							// follows queries through this new connection.
							SQLiteOpenHelper helper = new DB(MoreKegel.this);
							database = helper.getWritableDatabase();
							// Removes the tapped session by id; get_init then rebuilds arr and
							// notifies the adapter so the row disappears.
							database.delete("KEGEL", "id=" + p.id, null);
							get_init();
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

		}

		@Override
		public int getItemCount() {
			return arr.size();
		}


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_kegel, menu);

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
				// Help receives 2 under "key"; MoreKicks passes 1 to the same screen.
				extras.putInt("key", 2);
				intent.putExtras(extras);
				startActivity(intent);
				break;
		}

		return true;
	}

	/**
	 * The query sorts ascending by DAT and the cursor is walked from last to first, so arr ends up
	 * newest first. Column 0 is read by position as the id, and the other columns are looked up by
	 * name.
	 */
	public void get_init() {

		arr.clear();

		Cursor cursor = database.query("KEGEL", null, null, null, null, null, "DAT");

		// On an empty table moveToLast is false, so arr stays empty and the empty-state text is
		// shown.
		if (cursor.moveToLast()) {
			do {
				arr.add(new TypeKegel(cursor.getInt(0), // id
						cursor.getString(cursor.getColumnIndex("DAT_STR")),
						cursor.getInt(cursor.getColumnIndex("TIME")),
						cursor.getInt(cursor.getColumnIndex("ID_LEVEL")),
						cursor.getLong(cursor.getColumnIndex("DAT"))
				));
			} while (cursor.moveToPrevious());
		}

		// Notifies before toggling the empty-state text, so both reflect the same reload.
		boxAdapter.notifyDataSetChanged();

		if (arr.size() > 0) {
			((TextView) findViewById(R.id.nodata)).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.nodata)).setVisibility(View.VISIBLE);
		}
	}
}
