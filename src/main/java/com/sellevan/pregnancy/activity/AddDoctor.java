/*
 * Lets the user create, edit or delete one doctor-visit entry in the DIARY table. An entry holds a
 * doctor kind picked from chips, a note, a list of tests chosen from SPR rows, an appointment date
 * and time, and an optional reminder. onCreate reads the intent: a nonzero "id" loads that row and
 * decodes its TITLE JSON into TypeDoctor, while the "d", "m" and "y" extras seed the date of a new
 * entry. Appointment state lives in the SY, SM, SD, SH and SMin fields, and reminder state lives
 * in the matching fields ending in 2, where SY2 of 0 means no reminder. The pickers write these
 * fields, setStart and setStart2 normalize them and refresh the labels, and Save writes everything
 * back into one DIARY row before starting MyService.
 */
package com.sellevan.pregnancy.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.adroitandroid.chipcloud.ChipCloud;
import com.adroitandroid.chipcloud.ChipListener;
import com.adroitandroid.chipcloud.FlowLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.MyService;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.type.TypeDoctor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddDoctor extends AppCompatActivity {
	
	public Toolbar toolbar;
	public Bundle bu;
	/**
	 * Chip labels from the doctor string array; sel is an index into this array.
	 */
	public String[] arr_doctor;
	
	public SQLiteDatabase database;
	public DB db;
	
	public Gson gson;
	/**
	 * Gson target type for the JSON kept in the TITLE column of a DIARY row.
	 */
	public Type type_doctor;
	
	public ChipCloud chipCloud;
	
    
    public EditText note;
	public TextView start_date, start_time, tests, time_notifi;
	
	public TextView start_date2, start_time2;
	
	/**
	 * Index of the chosen chip, or -1 for none; check_sel keeps Save disabled while it is -1.
	 */
	public int sel=-1;
	
	/**
	 * Appointment date and time. SM is zero-based like Calendar.MONTH, and an SY of 0 makes
	 * setStart fill all five from the current moment.
	 */
	public int SH, SMin, SY, SM, SD;
	/**
	 * Row id being edited; 0 means Save inserts a new row instead of updating one.
	 */
	public int id=0;
	
	public String time_format;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.add_doctor);
		
		toolbar = findViewById(R.id.toolbar);
		
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
		
		toolbar.setTitle(getString(R.string.doctor));
		
		start_date = findViewById(R.id.date);
		start_time = findViewById(R.id.time);
		tests = findViewById(R.id.tests);
		
		gson = new Gson();
        type_doctor = new TypeToken<TypeDoctor>() {}.getType();
		
		db = new DB(this);
		database = db.getWritableDatabase();

		arr_doctor = getResources().getStringArray(R.array.doctor);
		
		// Picks a 24-hour or 12-hour pattern from the device setting; every time label here uses
		// it.
		time_format = android.text.format.DateFormat.is24HourFormat(this)? "kk:mm":"hh:mm a";
        
        note = findViewById(R.id.note);
        chipCloud = findViewById(R.id.chip_cloud);
		
		time_notifi = findViewById(R.id.time_notifi);
		time_notifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				dialog_notifi();
			}
		});
		
		if (getIntent().getExtras() != null) {
			bu = getIntent().getExtras();
			
			// A nonzero id means edit mode. It also reveals the Delete button, whose handler reads
			// the id again from bu.
			if (bu.getInt("id") != 0) {
				((TextView)findViewById(R.id.delete)).setVisibility(View.VISIBLE);
				id = bu.getInt("id");
				Cursor cursor = database.query("DIARY", null, " id="+bu.getInt("id"), null, null, null, null);
				if (cursor.moveToFirst()) {
					
					// TITLE holds the whole entry as JSON, while the TIMESTAMP column separately
					// holds the appointment time.
					TypeDoctor typeD = gson.fromJson(cursor.getString(cursor.getColumnIndex("TITLE")), type_doctor);

					sel = typeD.vid_doctor;
					note.setText(typeD.note);

					// id_item is a ", "-joined list of SPR row ids, such as "4, 7"; it is split
					// back into ids here so the shown names can be rebuilt.
					id_item = typeD.ids_spr;

					String ids_spr[] = new String[0];
					if (id_item != null && id_item.length() > 0) {
						ids_spr = id_item.split(", ");
					}

					// Builds name_item by walking the SPR rows with VID 3 in query order. It
					// appends column 2 of each row whose column 0 matches a saved id, and adds a
					// separator unless that match is the last id in ids_spr.
					Cursor cursor_spr = database.query("SPR", null, "VID=3", null, null, null, null);			
					if (cursor_spr.moveToFirst()) {
						do {
							if (id_item != null && id_item.length() > 0) {
								for (int i = 0; i < ids_spr.length; i++) {
									if (Integer.parseInt(ids_spr[i]) == cursor_spr.getInt(0)) {
										
										name_item = name_item + cursor_spr.getString(2);

										if(i!=ids_spr.length-1) {
											name_item = name_item + ", ";
										}
									}
								}
							}
						} while (cursor_spr.moveToNext());
					}

					cursor_spr.close();

					// An empty list shows the "no tests" text instead.
					if(!name_item.equals("")) {
						tests.setText(name_item);
					} else {
						tests.setText(getString(R.string.not_test));
					}

					// The appointment fields come from the row's TIMESTAMP column, not from the
					// JSON.
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));
					SD = cal.get(Calendar.DAY_OF_MONTH);
					SM = cal.get(Calendar.MONTH);
					SY = cal.get(Calendar.YEAR);
					SMin = cal.get(Calendar.MINUTE);
					SH = cal.get(Calendar.HOUR_OF_DAY);

					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(typeD.timestamp);

					// A reminder time of 0 or below counts as none. The fields ending in 2 then
					// stay 0, and the label keeps its layout text.
					if (typeD.timestamp > 0) {
						time_notifi.setText(android.text.format.DateFormat.format(getString(R.string.date_format)+"   "+time_format, calendar));

						SD2 = calendar.get(Calendar.DAY_OF_MONTH);
						SM2 = calendar.get(Calendar.MONTH);
						SY2 = calendar.get(Calendar.YEAR);
						SMin2 = calendar.get(Calendar.MINUTE);
						SH2 = calendar.get(Calendar.HOUR_OF_DAY);
					}
				}
				cursor.close();
			} else {
				// New entry: the date comes from the extras and the time from now. The "m" extra
				// goes straight into Calendar, so it is used as zero-based.
				Calendar cal = Calendar.getInstance();
				SD = bu.getInt("d");
				SM = bu.getInt("m");
				SY = bu.getInt("y");

				SMin = cal.get(Calendar.MINUTE);
				SH = cal.get(Calendar.HOUR_OF_DAY);
			}
		}
		
		// When no extras came, SY is still 0, so setStart fills the appointment from the current
		// moment.
		setStart();
		start_time.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new TimePickerDialog(AddDoctor.this, myCallBackTS, SH, SMin, android.text.format.DateFormat.is24HourFormat(AddDoctor.this)).show();
				}
			});

		start_date.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new DatePickerDialog(AddDoctor.this, myCallBackSD, SY, SM, SD).show();
				}
			});

		tests.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog_list();
				}
			});
		
		// Builds the chips from arr_doctor in single-selection mode; each selection change updates
		// sel and the Save button state.
		new ChipCloud.Configure()
            .chipCloud(chipCloud)
            .selectedColor(ContextCompat.getColor(this, R.color.colorAccent))
            .selectedFontColor(ContextCompat.getColor(this, R.color.white))
            .deselectedColor(ContextCompat.getColor(this, R.color.md_grey_200))
            .deselectedFontColor(ContextCompat.getColor(this, R.color.md_grey_700))
            .selectTransitionMS(500)
            .deselectTransitionMS(250)
            .labels(arr_doctor)
            .mode(ChipCloud.Mode.SINGLE)
            .allCaps(false)
            .gravity(FlowLayout.Gravity.LEFT)
            .textSize(getResources().getDimensionPixelSize(R.dimen.default_textsize))
            .verticalSpacing(getResources().getDimensionPixelSize(R.dimen.vertical_spacing))
            .minHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.min_horizontal_spacing))
            .chipListener(new ChipListener() {
                @Override
                public void chipDeselected(int i) {
                    sel = -1;
                    check_sel();
                }

                @Override
                public void chipSelected(int i) {
                    sel = i;
                    check_sel();
                }
            }).build();
			
		((TextView)findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View p1) {		
					// With no reminder SY2 is 0, so the calendar is set to year 0, far before
					// 1970. time_r is then negative, which makes the NOTIFI flag below 0.
					Calendar c_r = Calendar.getInstance();
					c_r.set(SY2, SM2, SD2, SH2, SMin2);
					long time_r = c_r.getTimeInMillis();
					
					Calendar c = Calendar.getInstance();
					c.set(SY, SM, SD, SH, SMin);
					
					// Argument order: chip index, trimmed note, reminder millis, the same time as
					// "dd.MM.yyyy kk:mm" text, then the test id list.
					TypeDoctor typeD = new TypeDoctor(
						sel,
						note.getText().toString().trim(),
						time_r,
						DateFormat.format("dd.MM.yyyy kk:mm", time_r).toString(),
						id_item
					);
					
					ContentValues cv = new ContentValues();
					cv.put("TITLE", gson.toJson(typeD));
					cv.put("TIMESTAMP", c.getTimeInMillis());
					cv.put("DAT", DateFormat.format("dd.MM.yyyy kk:mm", c).toString());
					// NOTIFI is 1 only for a positive reminder time; TIME_NOTIFI repeats the
					// reminder millis outside the JSON.
					cv.put("NOTIFI", time_r>0 ? 1 : 0);
					cv.put("VID", 2);
					cv.put("TIME_NOTIFI", time_r);
					
					if(id==0) {
						database.insert("DIARY", null, cv);
					} else {
						database.update("DIARY", cv, "id="+id, null);
					}

					finish();
					startService(new Intent(AddDoctor.this, MyService.class));
				}
			});
		

		((TextView)findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View p1) {
					finish();
				}
			});
			
		((TextView)findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View p1) {
					// Delete is visible only when a nonzero id extra arrived, so bu is set
					// whenever this runs.
					database.delete("DIARY", "id="+bu.getInt("id"), null);
					finish();
				}
			});
	}
	
	/**
	 * Save is accent-coloured and enabled only while a chip is selected; at -1 it is greyed and
	 * disabled.
	 */
	public void check_sel() {
		if (sel == -1) {
	        ((TextView)findViewById(R.id.save)).setTextColor(ContextCompat.getColor(this, R.color.md_grey_400));
			((TextView)findViewById(R.id.save)).setEnabled(false);
		} else {
			((TextView)findViewById(R.id.save)).setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
			((TextView)findViewById(R.id.save)).setEnabled(true);
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			// Opens EditSpr with vid 3, the same value the tests queries here filter SPR on, so
			// the list of tests can be edited.
			case R.id.edit:
				
				Bundle bundle = new Bundle();
				bundle.putInt("vid", 3);
				Intent intent = new Intent(this, EditSpr.class);
				intent.putExtras(bundle);
				startActivity(intent);

				break;
		}
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// onStart runs after onCreate and each time the activity comes back into view, such as
		// after EditSpr. It builds the chips again, reselects sel, and then lets check_sel apply
		// the Save state, which also disables Save on a new entry.
		new ChipCloud.Configure()
            .chipCloud(chipCloud)
            .selectedColor(ContextCompat.getColor(this, R.color.colorAccent))
            .selectedFontColor(ContextCompat.getColor(this, R.color.white))
            .deselectedColor(ContextCompat.getColor(this, R.color.md_grey_200))
            .deselectedFontColor(ContextCompat.getColor(this, R.color.md_grey_700))
            .selectTransitionMS(500)
            .deselectTransitionMS(250)
            .labels(arr_doctor)
            .mode(ChipCloud.Mode.SINGLE)
            .allCaps(false)
            .gravity(FlowLayout.Gravity.LEFT)
            .textSize(getResources().getDimensionPixelSize(R.dimen.default_textsize))
            .verticalSpacing(getResources().getDimensionPixelSize(R.dimen.vertical_spacing))
            .minHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.min_horizontal_spacing))
            .chipListener(new ChipListener() {
                @Override
                public void chipDeselected(int i) {
                    sel = -1;
                    check_sel();
                }

                @Override
                public void chipSelected(int i) {
                    sel = i;
                    check_sel();
                }
            }).build();
			
		if(sel!=-1)
		chipCloud.setSelectedChip(sel);	
		
		check_sel();
	}
	
	/**
	 * Chosen tests: id_item holds SPR ids and name_item holds their names, both joined with ", ".
	 * Save stores only id_item.
	 */
	public String id_item="", name_item="";
	
	/**
	 * Shows a multi-choice list of every SPR row with VID 3 and prechecks the rows whose id
	 * appears in id_item. choise tracks the check state per row and is read only on OK, so Cancel
	 * leaves id_item unchanged.
	 */
	public void dialog_list() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.tests));

		final List<Integer> id_list = new ArrayList<Integer>();
		final List<String> names = new ArrayList<String>();

		final List<Boolean> choise = new ArrayList<Boolean>();

		String ids_spr[] = new String[0];

		if (id_item != null && id_item.length() > 0) {
			ids_spr = id_item.split(", ");
		}

		Cursor cursor = database.query("SPR", null, "VID=3", null, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				id_list.add(cursor.getInt(0));
				names.add(cursor.getString(2));

				Boolean checked = false;

				// Marks the row checked when its column 0 id equals any parsed id; with an empty
				// id_item every row starts unchecked.
				if (id_item != null && id_item.length() > 0) {
					checked=false;
					for (int i = 0; i < ids_spr.length; i++) {
						if (Integer.parseInt(ids_spr[i]) == cursor.getInt(0)) {
							checked = true;
						}
					}
				}

				choise.add(checked);

			} while (cursor.moveToNext());
		}
		cursor.close();

		// setMultiChoiceItems takes a primitive boolean array, so the list is copied into one.
		boolean[] choiseBool = new boolean[choise.size()];
		for (int i=0; i < choise.size(); i++) {
			choiseBool[i] = choise.get(i);
		}

		final String[] name = names.toArray(new String[names.size()]);
		
		
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {

					// Rebuilds both strings from scratch in row order. For example, rows with ids
					// 4, 5 and 7 named A, B and C, with the first and third checked, give id_item
					// "4, 7" and name_item "A, C".
					id_item = "";
					name_item = "";

					List<String> sel_names = new ArrayList<String>();
					List<String> sel_ids = new ArrayList<String>();
					 
					for (int k=0; k < choise.size(); k++) {
						if (choise.get(k)) {
							sel_names.add(names.get(k));
							sel_ids.add( id_list.get(k).toString());
						}
					}

					for (int i=0; i < sel_names.size(); i++) {
						id_item = id_item + sel_ids.get(i);
						name_item = name_item + sel_names.get(i);

						if(i!=sel_names.size()-1) {
							id_item = id_item + ", ";
							name_item = name_item + ", ";
						}
					}

					if(!name_item.equals("")) {
						tests.setText(name_item);
					} else {
						tests.setText(getString(R.string.not_test));
					}

				}

			});


		builder.setMultiChoiceItems(name, choiseBool, new DialogInterface.OnMultiChoiceClickListener()
			{
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// which is the row position, matching the indexes of id_list and names.
					choise.set(which, isChecked);
				}

		});

		builder.show();
	}
	
	
	/**
	 * Edits the reminder time in the S*2 fields. The pickers write those fields directly, so
	 * Cancel does not undo a date or time already picked, but an unset reminder stays unset.
	 * Cancel skips updating the label.
	 */
	public void dialog_notifi() {	

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.notifi));
		
		LinearLayout dialog = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_notifi2,  null);
		
		// The dialog's own date and time views; setStart2 and the reminder pickers write to these.
		start_date2 = (TextView)dialog.findViewById(R.id.date);
		start_time2 = (TextView)dialog.findViewById(R.id.time);
		
		// setStart2 fills an unset reminder with now; Cancel or Back puts the "no reminder" mark back.
		final boolean none = SY2 == 0;
		setStart2();
		
		start_time2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new TimePickerDialog(AddDoctor.this, myCallBackTS2, SH2, SMin2, android.text.format.DateFormat.is24HourFormat(AddDoctor.this)).show();
				}
			});

		start_date2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new DatePickerDialog(AddDoctor.this, myCallBackSD2, SY2, SM2, SD2).show();
				}
			});
		
		
		builder.setView(dialog);
		
		
		// Clear marks the reminder unset, so a later Save stores a negative time_r and a NOTIFI of
		// 0.
		builder.setNeutralButton(getString(R.string.clear), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SY2 = 0;
					time_notifi.setText(getString(R.string.not_notifi));
				}
			});
		
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Calendar c = Calendar.getInstance();
	
					// Shows the reminder held in the fields, falling back to now if SY2 is 0.
					if (SY2 != 0) {
						c.set(SY2, SM2, SD2, SH2, SMin2);
					}
	
					time_notifi.setText(DateFormat.format(getString(R.string.date_format)+"   "+time_format, c));
				}
			});
		
			
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (none) SY2 = 0;
				}
			});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (none) SY2 = 0;
				}
			});
		  
		builder.create().show(); 
		
	}
	
	/**
	 * Appointment pickers write the fields and then let setStart redraw the labels.
	 */
	public TimePickerDialog.OnTimeSetListener myCallBackTS = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hour, int minute) {
            SH = hour;
            SMin = minute;
			
			setStart();
        }
    };

	public DatePickerDialog.OnDateSetListener myCallBackSD = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            SY = year;
            SM = month;
            SD = day;
			
			setStart();
        }
    };

	/**
	 * Loads the fields into a Calendar, or uses now when SY is 0, then reads every field back. The
	 * values therefore come out normalized by the lenient calendar, so a day past the month's end
	 * moves into the next month, and both labels show the result.
	 */
	public void setStart() {
		Calendar c = Calendar.getInstance();

		if (SY != 0) {
			c.set(SY, SM, SD, SH, SMin);
		}
		
		SD = c.get(Calendar.DAY_OF_MONTH);
		SM = c.get(Calendar.MONTH);
		SY = c.get(Calendar.YEAR);

		SMin = c.get(Calendar.MINUTE);
		SH = c.get(Calendar.HOUR_OF_DAY);

		start_time.setText(DateFormat.format(time_format, c));
		start_date.setText(DateFormat.format(getString(R.string.date_format), c));
	}


	/**
	 * Reminder pickers write the fields ending in 2; setStart2 then redraws the dialog's labels,
	 * so these run only while the views set by dialog_notifi exist.
	 */
	public TimePickerDialog.OnTimeSetListener myCallBackTS2 = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hour, int minute) {
            SH2 = hour;
            SMin2 = minute;
			
			setStart2();
        }
    };

	public DatePickerDialog.OnDateSetListener myCallBackSD2 = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            SY2 = year;
            SM2 = month;
            SD2 = day;
			
			setStart2();
        }
    };

	/**
	 * Reminder date and time, laid out like the appointment fields; an SY2 of 0 means no reminder.
	 */
	public int SH2 = 0, SMin2 = 0, SY2 = 0, SM2 = 0, SD2 = 0;
	
	/**
	 * Same as setStart for the reminder fields. Calling it turns SY2 from 0 into the current year;
	 * the dialog's Cancel and Back set an unset reminder back to 0.
	 */
	public void setStart2() {
		Calendar c = Calendar.getInstance();

		if (SY2 != 0) {
			c.set(SY2, SM2, SD2, SH2, SMin2);
		}
		
		SD2 = c.get(Calendar.DAY_OF_MONTH);
		SM2 = c.get(Calendar.MONTH);
		SY2 = c.get(Calendar.YEAR);

		SMin2 = c.get(Calendar.MINUTE);
		SH2 = c.get(Calendar.HOUR_OF_DAY);

		start_time2.setText(DateFormat.format(time_format, c));
		start_date2.setText(DateFormat.format(getString(R.string.date_format), c));
	}

	
}
