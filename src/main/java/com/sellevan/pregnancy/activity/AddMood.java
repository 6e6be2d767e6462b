/*
 * Edits one mood diary row. onCreate opens the writable database, loads the moods into parallel
 * lists, and seeds SD..SMin from the stored row's TIMESTAMP or from the extras plus the current
 * time; setStart then normalises and shows them. The grid adapter reads spr_name, spr_icons and
 * sel, a tap changes sel, and check_sel gates Save. onStart runs after onCreate and on every
 * return from EditSpr, reloading the lists and remapping sel by SPR id. Save inserts a DIARY row
 * when id is 0 and updates it otherwise, and Delete removes the row by id.
 */
package com.sellevan.pregnancy.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevan.pregnancy.Constants;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Screen for adding or editing one mood diary row (VID 8): a mood picked from the reference list
 * with VID 4 (icons from Constants.icons2), stored by its SPR id in ID_SPR; TITLE stays "". Extras
 * as for the other entries: "id" to edit, or id 0 with "y", "m" (0-based) and "d" for a new one.
 */
public class AddMood extends AppCompatActivity {
	public TextView start_date;
	public TextView start_time;
	/**
	 * SD is the day of month, SM the 0-based month, SY the year, SH the hour in 24-hour form, SMin
	 * the minute; SY 0 means unset, and setStart then replaces all five with the current time.
	 */
	public int SD, SM, SY, SH, SMin;
	public DB db;
	/**
	 * Opened once in onCreate and used for the whole screen by load_spr, Save and Delete.
	 */
	public SQLiteDatabase database;
	/** Parallel lists filled by load_spr in NAME order; sel is a position in them, -1 for none. */
	public ArrayList<String> spr_name = new ArrayList<>();
	public ArrayList<Integer> spr_ids = new ArrayList<>();
	public ArrayList<Integer> spr_icons = new ArrayList<>();
	public int sel = -1;
	/**
	 * 0 means a new row that Save inserts; any other value is the DIARY id that Save updates and
	 * Delete removes.
	 */
	public int id = 0;
	public Toolbar toolbar;
	public RecyclerView recyclerView;
	public MyRecyclerViewAdapter adapter;
	public String time_format;

	/** Save is enabled only while a mood is selected, since it stores spr_ids.get(sel). */
	public void check_sel() {
		// The button is looked up on each call; both its colour and its enabled state follow sel.
		TextView save = (TextView) findViewById(R.id.save);
		save.setTextColor(ContextCompat.getColor(this, sel == -1 ? R.color.md_grey_400 : R.color.colorAccent));
		save.setEnabled(sel != -1);
	}

	public void load_spr() {
		// Cleared first so a reload in onStart replaces the lists instead of appending duplicates
		// to them.
		spr_ids.clear();
		spr_icons.clear();
		spr_name.clear();
		// Columns are read by position (0 id, 2 name, 3 icon index; 1 is skipped), so this relies
		// on the SPR column order; sorting by NAME means a renamed mood can move, which is why
		// onStart remaps sel by id.
		Cursor c = database.query("SPR", null, "VID=?", new String[]{"4"}, null, null, "NAME");
		while (c.moveToNext()) {
			spr_ids.add(c.getInt(0));
			spr_name.add(c.getString(2));
			spr_icons.add(c.getInt(3));
		}
		c.close();
	}

	public void edit_list() {
		Bundle b = new Bundle();
		// vid 4 selects the same reference list that load_spr queries, so edits made there appear
		// here on return.
		b.putInt("vid", 4);
		Intent intent = new Intent(AddMood.this, EditSpr.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_mood);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setTitle(getString(R.string.mood));
		start_date = (TextView) findViewById(R.id.date);
		start_time = (TextView) findViewById(R.id.time);
		db = new DB(this);
		database = db.getWritableDatabase();
		load_spr();
		// Chosen once here and applied by setStart to every time it shows.
		time_format = (DateFormat.is24HourFormat(AddMood.this)) ? "kk:mm" : "hh:mm a";

		((TextView) findViewById(R.id.edit)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				edit_list();
			}
		});
		start_time.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both pickers open on the current fields and report back through the callbacks
				// below, which call setStart.
				new TimePickerDialog(AddMood.this, myCallBackTS, SH, SMin, DateFormat.is24HourFormat(AddMood.this)).show();
			}
		});
		start_date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(AddMood.this, myCallBackSD, SY, SM, SD).show();
			}
		});
		Bundle bu = getIntent().getExtras();
		// With no extras SY stays 0, so setStart fills in the current time, and id stays 0, so
		// Save inserts.
		if (bu != null) {
			if (bu.getInt("id") != 0) {
				((TextView) findViewById(R.id.delete)).setVisibility(View.VISIBLE);
				id = bu.getInt("id");
				Cursor c = database.query("DIARY", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
				if (c.moveToFirst()) {
					// -1 when the stored mood was deleted from the list, which keeps Save disabled.
					sel = spr_ids.indexOf(c.getInt(c.getColumnIndex("ID_SPR")));
					Calendar calendar3 = Calendar.getInstance();
					// TIMESTAMP holds milliseconds, split here into fields in the device's time
					// zone.
					calendar3.setTimeInMillis(c.getLong(c.getColumnIndex("TIMESTAMP")));
					SD = calendar3.get(Calendar.DATE);
					SM = calendar3.get(Calendar.MONTH);
					SY = calendar3.get(Calendar.YEAR);
					SMin = calendar3.get(Calendar.MINUTE);
					SH = calendar3.get(Calendar.HOUR_OF_DAY);
				}
				c.close();
			} else {
				// A new row takes its date from the extras and its time from now.
				Calendar calendar3 = Calendar.getInstance();
				SD = bu.getInt("d");
				SM = bu.getInt("m");
				SY = bu.getInt("y");
				SMin = calendar3.get(Calendar.MINUTE);
				SH = calendar3.get(Calendar.HOUR_OF_DAY);
			}
		}
		// Runs before the adapter exists; it only touches the two text views.
		setStart();

		recyclerView = (RecyclerView) findViewById(R.id.list);
		// Four mood cells per row.
		recyclerView.setLayoutManager(new GridLayoutManager(AddMood.this, 4));
		adapter = new MyRecyclerViewAdapter();
		recyclerView.setAdapter(adapter);

		((TextView) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar calendar3 = Calendar.getInstance();
				// set() leaves seconds and milliseconds at their current values, so the stored
				// TIMESTAMP carries the seconds of the moment Save was pressed.
				calendar3.set(SY, SM, SD, SH, SMin);
				ContentValues cv = new ContentValues();
				cv.put("TITLE", "");
				// sel is not -1 here, because check_sel keeps Save disabled until a mood is
				// chosen.
				cv.put("ID_SPR", spr_ids.get(sel));
				cv.put("TIMESTAMP", calendar3.getTimeInMillis());
				// DAT uses a fixed 24-hour pattern, whatever the device's clock setting.
				cv.put("DAT", DateFormat.format("dd.MM.yyyy kk:mm", calendar3).toString());
				cv.put("NOTIFI", 0);
				cv.put("VID", 8);
				cv.put("TIME_NOTIFI", 0);
				if (id == 0) database.insert("DIARY", null, cv);
				else database.update("DIARY", cv, "id=?", new String[]{String.valueOf(id)});
				finish();
			}
		});
		((TextView) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Delete is made visible only when editing, so id is a stored row's id here.
				database.delete("DIARY", "id=?", new String[]{String.valueOf(id)});
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so no item falls through to the superclass.
		if (item.getItemId() == android.R.id.home) finish();
		else if (item.getItemId() == R.id.edit) edit_list();
		return true;
	}

	/** Reloads the moods on every return from EditSpr, keeping the selected mood by its SPR id. */
	@Override
	public void onStart() {
		super.onStart();
		// The SPR id is captured before the reload because positions can shift: if sel 2 holds id
		// 15 and a rename re-sorts the list, indexOf(15) finds its new position, and a deleted
		// mood gives -1.
		int id_sel = sel == -1 ? -1 : spr_ids.get(sel);
		load_spr();
		sel = spr_ids.indexOf(id_sel);
		// The adapter is created in onCreate, which always precedes onStart.
		adapter.notifyDataSetChanged();
		check_sel();
	}

	/** Normalises the fields through a lenient Calendar (now while SY is 0) and shows them. */
	public void setStart() {
		Calendar calendar3 = Calendar.getInstance();
		// Calendar is lenient, so out-of-range fields roll over: SM 1 with SD 31 comes back as
		// March 2, or March 1 in a leap year, and the fields are rewritten with those values.
		if (SY != 0) calendar3.set(SY, SM, SD, SH, SMin);
		SD = calendar3.get(Calendar.DATE);
		SM = calendar3.get(Calendar.MONTH);
		SY = calendar3.get(Calendar.YEAR);
		SMin = calendar3.get(Calendar.MINUTE);
		SH = calendar3.get(Calendar.HOUR_OF_DAY);
		start_time.setText(DateFormat.format(time_format, calendar3));
		start_date.setText(DateFormat.format(getString(R.string.date_format), calendar3));
	}

	public TimePickerDialog.OnTimeSetListener myCallBackTS = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			SH = hourOfDay;
			SMin = minute;
			setStart();
		}
	};
	public DatePickerDialog.OnDateSetListener myCallBackSD = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			SY = year;
			SM = monthOfYear;
			SD = dayOfMonth;
			setStart();
		}
	};

	/** The mood grid: the selected cell on an accent circle with a white tint, the others black on white. */
	class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

		@Override
		public int getItemCount() {
			return spr_name.size();
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			// Every row is rebound after a tap, so the old cell loses its circle and tint when sel
			// moves.
			if (sel == position) {
				holder.icon.setBackgroundResource(R.drawable.circle_accent);
				holder.icon.setColorFilter(ContextCompat.getColor(AddMood.this, R.color.white), PorterDuff.Mode.MULTIPLY);
			} else {
				holder.icon.setBackgroundResource(R.color.white);
				holder.icon.setColorFilter(ContextCompat.getColor(AddMood.this, R.color.md_black_1000), PorterDuff.Mode.MULTIPLY);
			}
			holder.myTextView.setText(spr_name.get(position));
			// spr_icons holds an index into Constants.icons2, not a resource id.
			holder.icon.setImageResource(Constants.icons2[spr_icons.get(position)]);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// position is the position at bind time; notifyDataSetChanged rebinds every
					// row, so the captured positions stay current.
					sel = position;
					notifyDataSetChanged();
					check_sel();
				}
			});
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Reuses the item_list_symp cell layout, which has a title text and an icon image.
			return new ViewHolder(LayoutInflater.from(AddMood.this).inflate(R.layout.item_list_symp, parent, false));
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			public TextView myTextView;
			public ImageView icon;

			public ViewHolder(View itemView) {
				super(itemView);
				myTextView = (TextView) itemView.findViewById(R.id.title);
				icon = (ImageView) itemView.findViewById(R.id.icon);
			}
		}
	}
}
