/*
 * Lets the user create, edit or delete one diary note in the DIARY table with VID 7: free text
 * from an EditText plus a date and time. onCreate reads the intent extras: a non-zero "id" loads
 * that row, while otherwise "d", "m" and "y" give the date and the clock gives the time. SD, SM,
 * SY, SH and SMin are shared by the picker callbacks, setStart, which normalises and displays
 * them, and the save handler, which builds the timestamp from them. The database helper opened in
 * onCreate is closed in onDestroy.
 */
package com.sellevan.pregnancy.activity;

import com.sellevan.pregnancy.other.ToolbarHelper;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;

import java.util.ArrayList;
import java.util.Calendar;

public class AddLove extends AppCompatActivity {
	
	public TextView start_date;
	public TextView start_time;
	/**
	 * SD is the day, SM the zero-based Calendar month, SY the year, SH the 0-23 hour and SMin the
	 * minute; SY == 0 means unset, and setStart then uses now.
	 */
	public int SD, SM, SY, SH, SMin;
	public DB db;
	public SQLiteDatabase database;
	public ArrayList<String> spr_name = new ArrayList<>();
	public ArrayList<Integer> spr_ids = new ArrayList<>();
	public String[] arr_names;
	/**
	 * 0 means the save handler inserts a new row; any other value is the DIARY id it updates.
	 */
	public int id = 0;
	public Bundle bu;
	public Toolbar toolbar;
	public EditText text;
	public String time_format;
	
	/**
	 * Also copies the names into arr_names; nothing else in this class reads either list.
	 */
	public void load_spr() {
		spr_ids.clear();
		spr_name.clear();
		// Selects the SPR rows whose VID is 7, with no ORDER BY.
		Cursor c = database.query("SPR", null, "VID=" + 7, null, null, null, null);
		if (c.moveToFirst()) {
			do {
				spr_name.add(c.getString(2));
				spr_ids.add(c.getInt(0));
			}
			while (c.moveToNext());
		}
		c.close();
		arr_names = new String[spr_name.size()];
		for (int i = 0; i < spr_name.size(); i++) arr_names[i] = spr_name.get(i);
	}
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_love);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ToolbarHelper.setupToolbar(AddLove.this, toolbar, true, false, R.drawable.ic_arrow_back_white_24dp);
		toolbar.setTitle(getString(R.string.love));
		start_date = (TextView) findViewById(R.id.date);
		start_time = (TextView) findViewById(R.id.time);
		db = new DB(this);
		database = db.getWritableDatabase();
		load_spr();
		time_format = (DateFormat.is24HourFormat(AddLove.this)) ? "kk:mm" : "hh:mm a";
		text = (EditText) findViewById(R.id.text);
		
		
		start_time.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// myCallBackTS is a field initialiser, so it is already assigned before onCreate
				// runs.
				TimePickerDialog tpd = new TimePickerDialog(AddLove.this, myCallBackTS, SH, SMin, DateFormat.is24HourFormat(AddLove.this));
				tpd.show();
			}
		});
		start_date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatePickerDialog tpd = new DatePickerDialog(AddLove.this, myCallBackSD, SY, SM, SD);
				tpd.show();
			}
		});
		((TextView) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar calendar3 = Calendar.getInstance();
				calendar3.set(SY, SM, SD, SH, SMin);
				ContentValues cv = new ContentValues();
				// TITLE stores the note text trimmed of surrounding whitespace, not JSON.
				cv.put("TITLE", text.getText().toString().trim());
				cv.put("TIMESTAMP", calendar3.getTimeInMillis());
				cv.put("DAT", DateFormat.format("dd.MM.yyyy kk:mm", calendar3).toString());
				cv.put("NOTIFI", 0);
				// VID 7 tags rows written by this screen; load_spr filters SPR on the same number.
				cv.put("VID", 7);
				cv.put("TIME_NOTIFI", 0);
				if (id == 0) database.insert("DIARY", null, cv);
				else database.update("DIARY", cv, "id=" + id, null);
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
				// Reads the id from the extras; the button is made visible only when that id is
				// non-zero.
				database.delete("DIARY", "id=" + bu.getInt("id"), null);
				finish();
			}
		});
		if (getIntent().getExtras() != null) {
			bu = getIntent().getExtras();
			// Bundle.getInt returns 0 for a missing key, so an absent "id" means a new note.
			if (bu.getInt("id") != 0) {
				((TextView) findViewById(R.id.delete)).setVisibility(View.VISIBLE);
				id = bu.getInt("id");
				Cursor c = database.query("DIARY", null, " id=" + bu.getInt("id"), null, null, null, null);
				if (c.moveToFirst()) {
					load_spr();
					Calendar calendar3 = Calendar.getInstance();
					calendar3.setTimeInMillis(c.getLong(c.getColumnIndex("TIMESTAMP")));
					SD = calendar3.get(Calendar.DATE);
					SM = calendar3.get(Calendar.MONTH);
					SY = calendar3.get(Calendar.YEAR);
					SMin = calendar3.get(Calendar.MINUTE);
					SH = calendar3.get(Calendar.HOUR_OF_DAY);
					text.setText(c.getString(c.getColumnIndex("TITLE")));
				}
				c.close();
			} else {
				// The date comes from the extras and the time from now; without a "y" extra SY
				// stays 0 and setStart substitutes today.
				Calendar calendar3 = Calendar.getInstance();
				SD = bu.getInt("d");
				SM = bu.getInt("m");
				SY = bu.getInt("y");
				SMin = calendar3.get(Calendar.MINUTE);
				SH = calendar3.get(Calendar.HOUR_OF_DAY);
			}
		}
		// Runs after the extras are read, so the labels show either the loaded timestamp or the
		// fallback chosen in setStart.
		setStart();
	}
	
	public void setStart() {
		Calendar calendar3 = Calendar.getInstance();
		// Calendar is lenient, so reading the fields back rolls overflow forward, for example SD
		// 31 with SM 3 (April) becoming 1 May.
		if (SY != 0) calendar3.set(SY, SM, SD, SH, SMin);
		SD = calendar3.get(Calendar.DATE);
		SM = calendar3.get(Calendar.MONTH);
		SY = calendar3.get(Calendar.YEAR);
		SMin = calendar3.get(Calendar.MINUTE);
		SH = calendar3.get(Calendar.HOUR_OF_DAY);
		start_time.setText(DateFormat.format(time_format, calendar3));
		start_date.setText(DateFormat.format(getString(R.string.date_format), calendar3));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) finish();
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the DB helper that onCreate opened with getWritableDatabase.
		db.close();
	}
	
	/**
	 * Each callback stores the picked values and calls setStart so the labels and the normalised
	 * fields stay in step.
	 */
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
}
