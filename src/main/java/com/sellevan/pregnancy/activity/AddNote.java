/*
 * Edits a single diary note. onCreate wires the views and opens a writable database, then fills
 * the fields SY, SM, SD, SH and SMin from the extras or from the stored row, and setStart displays
 * them. The date and time pickers write into those same fields and call setStart again. Save
 * builds a Calendar from the fields and inserts or updates the DIARY row; delete removes the row
 * by id.
 */
package com.sellevan.pregnancy.activity;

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

import java.util.Calendar;

/**
 * Screen for adding or editing one note diary row (VID 1), with free text in TITLE (never NULL,
 * the diary list reads its length) and a date and time. Extras: "id" of the row to edit, or id 0
 * with "y", "m" (0-based) and "d" of the day for a new note; no extras means now.
 */
public class AddNote extends AppCompatActivity {

	public TextView start_date;
	public TextView start_time;
	/**
	 * Year, 0-based month, day, 24-hour hour and minute of the note, shared by the pickers, save
	 * and setStart; SY 0 means nothing is set yet.
	 */
	public int SD, SM, SY, SH, SMin;
	public DB db;
	public SQLiteDatabase database;
	public int id = 0;
	public Toolbar toolbar;
	public EditText text;
	public String time_format;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_note);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setTitle(getString(R.string.note));
		start_date = (TextView) findViewById(R.id.date);
		start_time = (TextView) findViewById(R.id.time);
		text = (EditText) findViewById(R.id.text);
		db = new DB(this);
		database = db.getWritableDatabase();
		time_format = (DateFormat.is24HourFormat(AddNote.this)) ? "kk:mm" : "hh:mm a";

		start_time.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new TimePickerDialog(AddNote.this, myCallBackTS, SH, SMin, DateFormat.is24HourFormat(AddNote.this)).show();
			}
		});
		start_date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(AddNote.this, myCallBackSD, SY, SM, SD).show();
			}
		});
		((TextView) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar calendar3 = Calendar.getInstance();
				// set() leaves the seconds and milliseconds of the current moment, so TIMESTAMP
				// carries them too.
				calendar3.set(SY, SM, SD, SH, SMin);
				ContentValues cv = new ContentValues();
				// getText().toString() never gives null, so TITLE may be empty but never NULL.
				cv.put("TITLE", text.getText().toString().trim());
				cv.put("TIMESTAMP", calendar3.getTimeInMillis());
				cv.put("DAT", DateFormat.format("dd.MM.yyyy kk:mm", calendar3).toString());
				cv.put("NOTIFI", 0);
				cv.put("VID", 1);
				cv.put("TIME_NOTIFI", 0);
				// id stays 0 unless an existing row was opened, so 0 selects insert and any other
				// value updates that row.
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
				// This button is made visible only when a non-zero id was passed in.
				database.delete("DIARY", "id=?", new String[]{String.valueOf(id)});
				finish();
			}
		});
		Bundle bu = getIntent().getExtras();
		if (bu != null) {
			// getInt gives 0 for a missing key, so a bundle without "id" takes the new-note
			// branch. Missing "y" also leaves SY at 0, so setStart falls back to now.
			if (bu.getInt("id") != 0) {
				((TextView) findViewById(R.id.delete)).setVisibility(View.VISIBLE);
				id = bu.getInt("id");
				Cursor c = database.query("DIARY", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
				// If no row matches, the fields stay 0 and setStart shows the current moment.
				if (c.moveToFirst()) {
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
				Calendar calendar3 = Calendar.getInstance();
				SD = bu.getInt("d");
				SM = bu.getInt("m");
				SY = bu.getInt("y");
				// Only the day comes from the extras; the time defaults to the current hour and
				// minute.
				SMin = calendar3.get(Calendar.MINUTE);
				SH = calendar3.get(Calendar.HOUR_OF_DAY);
			}
		}
		setStart();
	}

	/** Normalises the fields through a lenient Calendar (now while SY is 0) and shows them. */
	public void setStart() {
		Calendar calendar3 = Calendar.getInstance();
		// The lenient Calendar rolls invalid dates forward, for example SY 2023, SM 1, SD 31
		// becomes 3 March 2023, and the fields are read back normalised.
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
		// Returns true for every item, but only the home arrow closes the screen.
		if (item.getItemId() == android.R.id.home) finish();
		return true;
	}

	/**
	 * Both picker callbacks store only their own fields and rely on setStart to normalise them and
	 * refresh both labels.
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
