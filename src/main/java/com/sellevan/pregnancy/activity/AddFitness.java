/*
 * Lets the user create, edit or delete one fitness entry in the DIARY table: a category chosen
 * from a grid of SPR rows with VID 5, a date and time, and two number-picker values stored as JSON
 * in TITLE. onCreate reads the intent extras: a non-zero "id" loads that row for editing, while
 * otherwise "d", "m" and "y" give the date and the clock gives the time. The date and time live in
 * SD, SM, SY, SH and SMin, which the picker callbacks write, setStart normalises and displays, and
 * the save button turns into a timestamp. onStart runs after onCreate and on every return,
 * reloading the category list and enabling save only once a category is selected.
 */
package com.sellevan.pregnancy.activity;

import com.sellevan.pregnancy.other.ToolbarHelper;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevan.pregnancy.Constants;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.type.TypeFitness;
import com.sellevan.pregnancy.type.TypeNotifiPill;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

public class AddFitness extends AppCompatActivity {
	public TextView start_date;
	public TextView start_time;
	/**
	 * SD is the day of month, SM the zero-based Calendar month, SY the year, SH the 0-23 hour and
	 * SMin the minute; SY == 0 means no date was given, and setStart then falls back to the
	 * current moment.
	 */
	public int SD, SM, SY, SH, SMin;
	public DB db;
	public SQLiteDatabase database;
	/**
	 * spr_name, spr_ids and spr_icons are parallel lists filled by load_spr, so index i in each
	 * describes the same SPR row, and sel and adapter positions index all three.
	 */
	public ArrayList<String> spr_name = new ArrayList<>();
	public ArrayList<Integer> spr_ids = new ArrayList<>();
	/**
	 * -1 means no category is chosen; check_sel keeps save disabled in that state, which also
	 * keeps spr_ids.get(sel) in the save handler from running with -1.
	 */
	public int sel = -1;
	/**
	 * 0 means a new entry, so save inserts; any other value is the DIARY row to update.
	 */
	public int id;
	public Bundle bu;
	public Toolbar toolbar;
	public TextView date_end;
	public TextView start_time3;
	public MenuItem favoriteItem;
	public RecyclerView recyclerView;
	public TextView no_notifi;
	public MyRecyclerViewAdapter adapter;
	public String[] arr_period;
	/**
	 * Starting values for np (0-24) and np2 (0-59), replaced by the stored TypeFitness values when
	 * an existing row is edited.
	 */
	public int v1 = 0;
	public int v2 = 15;
	/**
	 * Writes the picked date to SY3, SM3 and SD3 and shows it in date_end; it does not touch SY,
	 * SM or SD, which are the fields the save handler reads.
	 */
	public DatePickerDialog.OnDateSetListener myCallBackSD3 = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar calendar3 = Calendar.getInstance();
			calendar3.set(year, monthOfYear, dayOfMonth);
			SY3 = year;
			SM3 = monthOfYear;
			SD3 = dayOfMonth;
			date_end.setText(DateFormat.format(getString(R.string.date_format), calendar3));
		}
	};
	public TimePickerDialog.OnTimeSetListener myCallBackTS3 = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar calendar3 = Calendar.getInstance();
			calendar3.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar3.set(Calendar.MINUTE, minute);
			SH3 = hourOfDay;
			SMin3 = minute;
			start_time3.setText(DateFormat.format(time_format, calendar3));
		}
	};
	public TimePickerDialog.OnTimeSetListener myCallBackTS;
	public DatePickerDialog.OnDateSetListener myCallBackSD;
	public int SD3 = 0;
	public int SM3 = 0;
	public int SY3 = 0;
	public int SMin3 = 0;
	/**
	 * Starting hour for the SH3/SMin3 pair that myCallBackTS3 writes; these fields are separate
	 * from SH and SMin.
	 */
	public int SH3 = 12;
	public String time_format;
	public ArrayList<Integer> spr_icons = new ArrayList<>();
	public NumberPicker np;
	public NumberPicker np2;
	public Gson gson;
	public Type type_notifi;
	public Type type_fitness;
	
	public void check_sel() {
		// Greys out and disables save while nothing is selected, and re-enables it in the accent
		// colour otherwise; called after every selection change and on every onStart.
		if (sel == -1) {
			((TextView) findViewById(R.id.save)).setTextColor(ContextCompat.getColor(AddFitness.this, R.color.md_grey_400));
			((TextView) findViewById(R.id.save)).setEnabled(false);
		} else {
			((TextView) findViewById(R.id.save)).setTextColor(ContextCompat.getColor(AddFitness.this, R.color.colorAccent));
			((TextView) findViewById(R.id.save)).setEnabled(true);
		}
	}
	
	public void load_spr() {
		spr_ids.clear();
		spr_icons.clear();
		spr_name.clear();
		// Rows are sorted by NAME, so adding or renaming a category can shift indexes. Columns are
		// read by position: 0 is the row id, 2 the display name and 3 an index into
		// Constants.icons3.
		Cursor c = database.query("SPR", null, "VID=" + 5, null, null, null, "NAME");
		if (c.moveToFirst()) {
			do {
				spr_name.add(c.getString(2));
				spr_ids.add(c.getInt(0));
				spr_icons.add(c.getInt(3));
			}
			while (c.moveToNext());
		}
		c.close();
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_fitness);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ToolbarHelper.setupToolbar(AddFitness.this, toolbar, true, false, R.drawable.ic_arrow_back_white_24dp);
		toolbar.setTitle(getString(R.string.fitness));
		start_date = (TextView) findViewById(R.id.date);
		start_time = (TextView) findViewById(R.id.time);
		db = new DB(this);
		database = db.getWritableDatabase();
		arr_period = getResources().getStringArray(R.array.period);
		load_spr();
		// Matches the device's 12/24-hour setting; the same pattern is used by setStart for the
		// time label.
		time_format = (DateFormat.is24HourFormat(AddFitness.this)) ? "kk:mm" : "hh:mm a";
		
		((TextView) findViewById(R.id.edit)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle b = new Bundle();
				// Passes the same VID that load_spr filters on, so EditSpr receives the category
				// group shown in this grid.
				b.putInt("vid", 5);
				Intent intent = new Intent(AddFitness.this, EditSpr.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		gson = new Gson();
		type_notifi = new TypeToken<TypeNotifiPill>() {
		}.getType();
		type_fitness = new TypeToken<TypeFitness>() {
		}.getType();
		start_time.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog opens with the current SH and SMin. myCallBackTS is read only when
				// the click happens, and by then onCreate has assigned it further down.
				TimePickerDialog tpd = new TimePickerDialog(AddFitness.this, myCallBackTS, SH, SMin, DateFormat.is24HourFormat(AddFitness.this));
				tpd.show();
			}
		});
		start_date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatePickerDialog tpd = new DatePickerDialog(AddFitness.this, myCallBackSD, SY, SM, SD);
				tpd.show();
			}
		});
		if (getIntent().getExtras() != null) {
			bu = getIntent().getExtras();
			// Bundle.getInt returns 0 for a missing key, so an absent "id" is treated as a new
			// entry.
			if (bu.getInt("id") != 0) {
				((TextView) findViewById(R.id.delete)).setVisibility(View.VISIBLE);
				id = bu.getInt("id");
				Cursor c = database.query("DIARY", null, " id=" + bu.getInt("id"), null, null, null, null);
				if (c.moveToFirst()) {
					load_spr();
					// indexOf returns -1 if the stored category no longer exists, which leaves
					// nothing highlighted and save disabled until the user picks again.
					sel = spr_ids.indexOf(c.getInt(c.getColumnIndex("ID_SPR")));
					Calendar calendar3 = Calendar.getInstance();
					calendar3.setTimeInMillis(c.getLong(c.getColumnIndex("TIMESTAMP")));
					SD = calendar3.get(Calendar.DATE);
					SM = calendar3.get(Calendar.MONTH);
					SY = calendar3.get(Calendar.YEAR);
					SMin = calendar3.get(Calendar.MINUTE);
					SH = calendar3.get(Calendar.HOUR_OF_DAY);
					// TITLE holds the JSON written by the save handler, a TypeFitness built from
					// the two picker values.
					TypeFitness tf = gson.fromJson(c.getString(c.getColumnIndex("TITLE")), type_fitness);
					v1 = tf.v1;
					v2 = tf.v2;
				}
				c.close();
			} else {
				// New entry: the date comes from the extras and the time from now. If the extras
				// carry no "y", SY stays 0 and setStart substitutes the current date.
				Calendar calendar3 = Calendar.getInstance();
				SD = bu.getInt("d");
				SM = bu.getInt("m");
				SY = bu.getInt("y");
				SMin = calendar3.get(Calendar.MINUTE);
				SH = calendar3.get(Calendar.HOUR_OF_DAY);
			}
		}
		
		myCallBackSD = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				SY = year;
				SM = monthOfYear;
				SD = dayOfMonth;
				setStart();
			}
		};
		
		myCallBackTS = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				SH = hourOfDay;
				SMin = minute;
				setStart();
			}
		};
		// The pickers are set up after the extras are read so that they show the loaded v1 and v2
		// of an edited row.
		np = (NumberPicker) findViewById(R.id.numberPicker1);
		np.setMaxValue(24);
		np.setMinValue(0);
		np.setValue(v1);
		np2 = (NumberPicker) findViewById(R.id.numberPicker2);
		np2.setMaxValue(59);
		np2.setMinValue(0);
		np2.setValue(v2);
		
		// Fills in SY and related fields if they are unset and writes both labels before the user
		// touches anything.
		setStart();
		
		recyclerView = (RecyclerView) findViewById(R.id.list);
		int numberOfColumns = 4;
		GridLayoutManager mLayoutManager = new GridLayoutManager(AddFitness.this, numberOfColumns);
		recyclerView.setLayoutManager(mLayoutManager);
		
		adapter = new MyRecyclerViewAdapter();
		recyclerView.setAdapter(adapter);
		((TextView) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar calendar3 = Calendar.getInstance();
				// set() leaves the seconds and milliseconds of the current time in place, so the
				// stored TIMESTAMP is only minute-exact in its visible fields.
				calendar3.set(SY, SM, SD, SH, SMin);
				ContentValues cv = new ContentValues();
				TypeFitness tn = new TypeFitness(np.getValue(), np2.getValue());
				cv.put("TITLE", gson.toJson(tn));
				cv.put("ID_SPR", spr_ids.get(sel));
				cv.put("TIMESTAMP", calendar3.getTimeInMillis());
				// DAT is a fixed day.month.year hour:minute text copy of the same moment,
				// independent of the device's display format.
				cv.put("DAT", DateFormat.format("dd.MM.yyyy kk:mm", calendar3).toString());
				cv.put("NOTIFI", 0);
				// VID 6 tags rows written by this screen; it is a different value from the SPR
				// group 5 used for the categories.
				cv.put("VID", 6);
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
				// Uses the id from the extras; the button is only made visible when that id is
				// non-zero.
				database.delete("DIARY", "id=" + bu.getInt("id"), null);
				finish();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_notifi, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This local id shadows the field id and holds the menu item id.
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else if (R.id.edit == id) {
			Bundle b = new Bundle();
			b.putInt("vid", 5);
			Intent intent = new Intent(AddFitness.this, EditSpr.class);
			intent.putExtras(b);
			startActivity(intent);
			
		}
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every return from EditSpr so edits to the list show up; the selection is carried
		// over by SPR id, since rows added or removed before it move its index.
		int id_sel = sel == -1 ? -1 : spr_ids.get(sel);
		load_spr();
		sel = spr_ids.indexOf(id_sel);
		adapter.notifyDataSetChanged();
		check_sel();
		one = true;
	}
	
	public boolean one = false;
	public int p = 0, per = 0;
	
	public void setStart() {
		Calendar calendar3 = Calendar.getInstance();
		// Calendar is lenient, so reading the fields back normalises them: SD 31 with SM 3 (April)
		// becomes 1 May, and SD and SM are rewritten to match.
		if (SY != 0) calendar3.set(SY, SM, SD, SH, SMin);
		SD = calendar3.get(Calendar.DATE);
		SM = calendar3.get(Calendar.MONTH);
		SY = calendar3.get(Calendar.YEAR);
		SMin = calendar3.get(Calendar.MINUTE);
		SH = calendar3.get(Calendar.HOUR_OF_DAY);
		start_time.setText(DateFormat.format(time_format, calendar3));
		start_date.setText(DateFormat.format(getString(R.string.date_format), calendar3));
	}
	
	/**
	 * Draws one grid cell per entry of spr_name, highlighting the cell at sel; it reads the
	 * activity's lists directly, so load_spr must be followed by notifyDataSetChanged.
	 */
	class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {
		
		public LayoutInflater mInflater = LayoutInflater.from(AddFitness.this);
		
		@Override
		public int getItemCount() {
			return spr_name.size();
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			if (sel == position) {
				holder.icon.setBackgroundResource(R.drawable.circle_accent);
				holder.icon.setColorFilter(ContextCompat.getColor(AddFitness.this, R.color.white), android.graphics.PorterDuff.Mode.MULTIPLY);
			} else {
				holder.icon.setBackgroundResource(R.color.white);
				holder.icon.setColorFilter(ContextCompat.getColor(AddFitness.this, R.color.md_black_1000), android.graphics.PorterDuff.Mode.MULTIPLY);
			}
			holder.myTextView.setText(spr_name.get(position));
			// spr_icons holds positions into Constants.icons3, not drawable ids.
			holder.icon.setImageResource(Constants.icons3[spr_icons.get(position)]);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// position is the index at bind time; a full rebind after each reload keeps it
					// in step with the lists.
					sel = position;
					// Rebinds every cell so the previous highlight is cleared and the new one
					// drawn.
					notifyDataSetChanged();
					check_sel();
				}
			});
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = mInflater.inflate(R.layout.item_list_symp, parent, false);
			return new ViewHolder(view);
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
