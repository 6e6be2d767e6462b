/*
 * Builds the settings screen from a preference resource and wires each preference to a dialog, an
 * activity, a share or email intent, or a file operation. refresh() reads the first row of the
 * SETT table into shared fields (h, w, comm, vid_end, date_end, SY/SM/SD) and rewrites the
 * summaries of end_preg, sett_preg and pre_preg. The dialogs read those fields, write changes back
 * to SETT with an update that has no where clause, and then call refresh() again. The "unit_w"
 * preference decides whether metric or English pickers and summaries are used. Backups are byte
 * copies of the database file kept in an IamPregnant/Backups folder on external storage; they are
 * listed newest first, and picking one copies it over the live database and restarts MainActivity.
 */
package com.sellevan.pregnancy;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevan.pregnancy.other.Converter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Default shared preferences, assigned in onCreate; "unit_w" holds the index into the
     * metric/English choice list (0 is metric), and "first_day", "refresh", "rate" and "rate_long"
     * are also written here.
     */
    public SharedPreferences sp;
    /**
     * Writable connection opened in onCreate; the stop_preg handler reassigns it, and
     * importDatabse closes it before it replaces the database file.
     */
    public SQLiteDatabase database;
    /**
     * These four preferences are looked up in onCreate before the first refresh(), which writes
     * the summaries of end_preg, sett_preg and pre_preg.
     */
    public Preference end_preg;
    public Preference pre_preg;
    public Preference sett_preg;
    public Preference stop_preg;

    /**
     * Filled by dialog_prepreg and read back by its Apply handler: np, np5 and np6 in metric mode,
     * np2–np4, np7 and np8 in English mode. Both places check the same "unit_w" value, so the
     * handler reads only the pickers that were set up.
     */
    public NumberPicker np, np2, np3, np4, np5, np6, np7, np8;


    /**
     * def_h is a height in centimetres and def_w a weight in the unit the metric summary labels
     * with the kg string; both are split across whole-number and tenths pickers for the current
     * unit mode.
     */
    public void dialog_prepreg(final float def_h, final float def_w) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater ltInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = ltInflater.inflate(R.layout.pre_pregnancy_weight, null, false);


        // Metric mode hides the English rows so that only the cm picker and the weight
        // whole/tenths pickers are visible.
        if (sp.getInt("unit_w", 0) == 0) {

            ((LinearLayout) view.findViewById(R.id.english_height)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.english_weight)).setVisibility(View.GONE);

            np = (NumberPicker) view.findViewById(R.id.numberPicker);
            np.setMaxValue(220);
            np.setMinValue(50);
            np.setValue((int) def_h);

            np5 = (NumberPicker) view.findViewById(R.id.numberPicker5);
            np5.setMaxValue(200);
            np5.setMinValue(30);
            np5.setValue((int) def_w);

            np6 = (NumberPicker) view.findViewById(R.id.numberPicker6);
            np6.setMaxValue(9);
            np6.setMinValue(0);
            // Tenths digit of the weight, for example def_w 62.3 gives np5 62 and np6 round(3.0) =
            // 3.
            np6.setValue(Math.round((def_w - (int) def_w) * 10));
        } else {


            ((LinearLayout) view.findViewById(R.id.metric_height)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.metric_weight)).setVisibility(View.GONE);

            np7 = (NumberPicker) view.findViewById(R.id.numberPicker7);
            // The weight is multiplied by Converter.k and rounded to one decimal, then split into
            // a whole part for np7 and a tenths digit for np8.
            float t = Math.round(def_w * Converter.k * 10) / 10f;//lb

            np7.setMaxValue(450);
            np7.setMinValue(60);
            np7.setValue((int) t);

            np8 = (NumberPicker) view.findViewById(R.id.numberPicker8);
            np8.setMaxValue(9);
            np8.setMinValue(0);
            np8.setValue(Math.round((t - (int) t) * 10));


            // Centimetres are turned into inches rounded to one decimal and split into feet and
            // inches; for example 165 cm gives 64.96 in, rounded to 65.0, so feet 5, inches 5,
            // tenths 0.
            float height_in = Math.round(def_h / 2.54f * 10) / 10f;
            int inches_all = (int) height_in;
            int feet = inches_all / 12;

            np2 = (NumberPicker) view.findViewById(R.id.numberPicker2);
            np2.setMaxValue(7);
            np2.setMinValue(0);
            np2.setValue(feet);

            // Keeps the fraction so that np4 can show tenths of an inch after np3 takes the whole
            // inches.
            float inches = height_in - feet * 12;
            np3 = (NumberPicker) view.findViewById(R.id.numberPicker3);
            np3.setMaxValue(11);
            np3.setMinValue(0);
            np3.setValue((int) inches);

            np4 = (NumberPicker) view.findViewById(R.id.numberPicker4);
            np4.setMaxValue(9);
            np4.setMinValue(0);
            np4.setValue(Math.round((inches - (int) inches) * 10));

        }


        builder.setView(view);


        // Apply rebuilds the values in the same mode the pickers were set up in. In metric, np
        // 170, np5 60 and np6 5 give h 170 and w 60.5. In English, 5 ft 5 in and .0 give 65 in ×
        // 2.54 = 165.1 cm, and the pound value is divided by Converter.k.
        builder.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                float h = 0.0f;
                float w = 0.0f;

                if (sp.getInt("unit_w", 0) == 0) {
                    h = np.getValue();
                    w = np5.getValue() + (float) np6.getValue() / 10;

                } else {
                    int feet = np2.getValue();    //h
                    float inches_all = np3.getValue() + feet * 12;
                    float height_in = np4.getValue() / 10f + inches_all;
                    h = height_in * 2.54f;

                    float t1 = np7.getValue();
                    float t2 = (float) np8.getValue() / 10;
                    float t = t1 + t2;
                    w = t / Converter.k;
                }

                ContentValues cv = new ContentValues();
                cv.put("WEIGHT", w);
                cv.put("HEIGHT", h);
                // With no where clause every SETT row gets the new values; refresh() then redraws
                // the pre_preg summary.
                database.update("SETT", cv, null, null);
                refresh();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Last HEIGHT and WEIGHT read by refresh(). If both are 0 the data counts as not entered: the
     * summary is blank and the pre_preg dialog opens with 165 and 55.
     */
    public float h = 0.0f, w = 0.0f;

    /**
     * Only the first SETT row is read; if the table is empty, the fields keep their earlier values
     * and only pre_preg's summary is rebuilt from them.
     */
    public void refresh() {
        Cursor cursor = database.query("SETT",
                null, null, null,
                null, null, null);
        if (cursor.moveToFirst()) {

            vid_end = cursor.getInt(cursor.getColumnIndex("VID_END"));
            comm = cursor.getString(cursor.getColumnIndex("COMM"));
            // A non-empty DATE_END is parsed with dateFormat and also loads SY/SM/SD, so
            // dialog_end opens on the saved date. A parse failure is only printed, and date_end
            // then keeps whatever value it held before.
            if (cursor.getString(cursor.getColumnIndex("DATE_END")) != null && !cursor.getString(cursor.getColumnIndex("DATE_END")).equals("")) {
                try {
                    date_end = dateFormat.parse(cursor.getString(cursor.getColumnIndex("DATE_END")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (date_end != null) {
                    Calendar cc = Calendar.getInstance();
                    cc.setTimeInMillis(date_end.getTime());
                    SY = cc.get(Calendar.YEAR);
                    SM = cc.get(Calendar.MONTH);
                    SD = cc.get(Calendar.DAY_OF_MONTH);
                    end_preg.setSummary(getString(R.string.dat_of_birth) + " : " + DateFormat.format(getString(R.string.date_format), date_end));
                    // A non-blank comment is added as a second summary line under the end date.
                    if (comm.trim().length() > 0) {
                        end_preg.setSummary(end_preg.getSummary() + "\n" + comm);
                    }
                }
            } else {
                // An empty or null DATE_END clears date_end, which also stops dialog_end from
                // offering the Remove button.
                end_preg.setSummary("");
                date_end = null;
            }

            h = cursor.getFloat(cursor.getColumnIndex("HEIGHT"));
            w = cursor.getFloat(cursor.getColumnIndex("WEIGHT"));

            // DATE_PDR is shown only as the sett_preg summary; the parsed date is not kept in a
            // field.
            if (cursor.getString(cursor.getColumnIndex("DATE_PDR")) != null && !cursor.getString(cursor.getColumnIndex("DATE_PDR")).equals("")) {
                try {
                    Date date_pdr = dateFormat.parse(cursor.getString(cursor.getColumnIndex("DATE_PDR")));
                    sett_preg.setSummary(getString(R.string.date_birth) + ": " + DateFormat.format(getString(R.string.date_format), date_pdr));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                sett_preg.setSummary("");
            }
        }
        cursor.close();

        // The summary uses the current unit mode, so changing "unit_w" followed by refresh()
        // switches the display without changing the stored values.
        if (h == 0f && w == 0f) {
            pre_preg.setSummary("");
        } else {
            if (sp.getInt("unit_w", 0) == 0) {
                pre_preg.setSummary(getString(R.string.weight) + ": " + Math.round(w * 10) / 10f + getString(R.string.kg)
                        + "; " + getString(R.string.height) + ": " + (int) h + getString(R.string.cm));
            } else {
                // English display: w × Converter.k to tenths, and height split into feet and
                // inches; 165 cm is 64.96 in, which gives 5 ft and round(49.6)/10 = 5.0 in.
                float weight_lbs = w * Converter.k;//lb

                float height_in = h / 2.54f;
                int inches_all = (int) height_in;
                int feet = inches_all / 12;
                float inches = height_in - feet * 12;

                pre_preg.setSummary(getString(R.string.weight) + ": " + Math.round(weight_lbs * 10) / 10f + getString(R.string.lb) + " " + getString(R.string.height) + ": " + feet + getString(R.string.ft) + " " + Math.round(inches * 10) / 10f + getString(R.string.in));
            }
        }


    }


    /**
     * Stores the date picked in dialog_end's picker and redraws its label through setStart().
     */
    public DatePickerDialog.OnDateSetListener myCallBackSD
            = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            SY = year;
            SM = monthOfYear;
            SD = dayOfMonth;
            setStart();
        }
    };

    /**
     * Date label inside the dialog_end view; it is reassigned each time that dialog is built.
     */
    public TextView start_date;

    /**
     * If SY is 0 no date has been chosen, so the calendar stays at today; otherwise it is set to
     * SY/SM/SD at midnight. Reading the fields back always leaves SY/SM/SD holding a real date for
     * the picker and the Save handler.
     */
    public void setStart() {
        Calendar cc = Calendar.getInstance();
        if (SY != 0) {
            cc.set(SY, SM, SD, 0, 0);
        }

        SD = cc.get(Calendar.DAY_OF_MONTH);
        SM = cc.get(Calendar.MONTH);
        SY = cc.get(Calendar.YEAR);

        start_date.setText(DateFormat.format(getString(R.string.date_format), cc).toString());
    }

    /**
     * SY 0 is the "no date chosen" marker that setStart checks; SM uses Calendar's zero-based
     * month.
     */
    public int SY = 0;
    public int SM;
    public int SD;
    public Date date_end = null;
    public int vid_end = 0;
    /**
     * Same pattern the Save button in dialog_end writes, so refresh() can parse DATE_END and
     * DATE_PDR back.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public EditText text;

    /**
     * Loaded from COMM by refresh() and prefilled into the comment field of dialog_end.
     */
    public String comm;

    /**
     * Lets the user record an end date and comment, or remove them. It needs refresh() to have run
     * first so that comm and the SY/SM/SD date are loaded.
     */
    public void dialog_end() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater ltInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = ltInflater.inflate(R.layout.end_preg, null, false);

        start_date = (TextView) view.findViewById(R.id.date);
        text = (EditText) view.findViewById(R.id.text);
        text.setText(comm);

        // Fills the label before the dialog shows and ensures SY/SM/SD are valid for the picker's
        // starting date.
        setStart();
        start_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog dpd = new DatePickerDialog(getActivity(), myCallBackSD, SY, SM, SD);
                // Caps the picker at the current moment, so a future date cannot be picked.
                dpd.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                dpd.show();
            }
        });


        builder.setView(view);


        // Save marks VID_END 1 and writes the date as yyyy-MM-dd, the format refresh() parses back
        // into date_end.
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                vid_end = 1;
                ContentValues cv = new ContentValues();
                Calendar cc = Calendar.getInstance();
                cc.set(SY, SM, SD, 0, 0);
                cv.put("VID_END", vid_end);
                cv.put("COMM", text.getText().toString());
                cv.put("DATE_END", DateFormat.format("yyyy-MM-dd", cc).toString());
                database.update("SETT", cv, null, null);
                refresh();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Remove appears only when an end date is already loaded. It writes the empty values that
        // refresh() treats as "no end date".
        if (date_end != null) {
            builder.setNeutralButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ContentValues cv = new ContentValues();
                    cv.put("VID_END", 0);
                    cv.put("COMM", "");
                    cv.put("DATE_END", "");
                    database.update("SETT", cv, null, null);
                    refresh();
                }
            });
        }
        builder.show();
    }

    /**
     * Rereads SETT each time the fragment becomes visible, for example after returning from the
     * activity opened by sett_preg.
     */
    @Override
    public void onStart() {
        super.onStart();
        refresh();
    }


    /**
     * Three parallel lists: index i in each describes the same backup file. dialog() fills them
     * and BackupAdapter reads and shrinks them, so they must always change together.
     */
    public ArrayList<String> names = new ArrayList<>();
    public ArrayList<String> path = new ArrayList<>();
    public ArrayList<String> size = new ArrayList<>();

    /**
     * Lists the backup folder, fills the three lists newest first and shows them in a RecyclerView
     * inside a dialog.
     */
    public void dialog() {

        names.clear();
        path.clear();
        size.clear();

        File file = new File(Environment.getExternalStorageDirectory(),
                "/IamPregnant/Backups");
        File[] files = file.listFiles();
        // listFiles returns null when the folder is missing or unreadable; an empty array turns
        // that into an empty list.
        if (files == null) {
            files = new File[0];
        }


        // oldest first; the lists are reversed below so the newest backup is on top
        Arrays.sort(files, new Comparator()
        {
            // Returns -1, 0 or 1 from explicit comparisons instead of casting a long difference of
            // timestamps to int, which could overflow.
            public int compare(Object o1, Object o2) {

                if (((File)o1).lastModified() > ((File)o2).lastModified()) {
                    return +1;
                } else if (((File)o1).lastModified() < ((File)o2).lastModified()) {
                    return -1;
                } else {
                    return 0;
                }
            }

        });




        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            names.add(f.getName());
            path.add(f.getPath());
            // Size in whole kilobytes, truncated: 1536 bytes shows as "1Kb" and anything under
            // 1024 bytes as "0Kb".
            size.add(f.length() / 1024 + "Kb");

        }

        // All three lists are reversed together so their indices stay aligned.
        Collections.reverse(names);
        Collections.reverse(path);
        Collections.reverse(size);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.backups));
        LayoutInflater ltInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = ltInflater.inflate(R.layout.dialog_backup, null, false);

        builder.setView(v);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        BackupAdapter adapter = new BackupAdapter(0);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Request code passed with the storage permission request from the backup and recover
     * preferences.
     */
    private static final int PERMISSION_REQUEST_CODE = 1003;

    /**
     * Builds the preference screen, opens the database, attaches every click listener and finally
     * calls refresh() so the summaries show stored data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref);
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Array positions match the integers stored under "unit_w" (and items2 those under
        // "first_day"), which are used directly as indices below.
        final String[] items = new String[2];
        items[0] = getString(R.string.metric);
        items[1] = getString(R.string.english);

        final String[] items2 = new String[2];
        items2[0] = getString(R.string.sunday);
        items2[1] = getString(R.string.monday);

        database = new DB(getActivity()).getWritableDatabase();

        // Returning false from each click listener leaves the preference's default click handling
        // in place. If no app can handle the email chooser, a toast is shown instead.
        findPreference("feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setType("message/rfc822");
                String email = "feedback@mail.example";
                emailIntent.setData(Uri.parse("mailto:" + email));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        });

        // Without the storage permission, this only requests it and the user has to tap again.
        // With it, the Backups folder is created if needed and pregnancy.db is copied under a
        // timestamped name, while iampregnancy.db goes to a fixed old_db file that each run
        // overwrites.
        findPreference("backup_local").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                } else {
                    SimpleDateFormat s = new SimpleDateFormat("yyyy_MM_dd___HH_mm");
                    Calendar cli = Calendar.getInstance();
                    Log.e("backup", "backup");

                    String root = Environment.getExternalStorageDirectory().toString();
                    File myDir = new File(root + "/IamPregnant/Backups");
                    if (!myDir.exists()) {
                        myDir.mkdirs();
                    }

                    exportDatabse("pregnancy.db", "backup_" + s.format(cli.getTime()));
                    exportDatabse("iampregnancy.db", "old_db");
                }
                return false;
            }
        });

        // Recover also only asks for the permission when it is missing; otherwise it opens the
        // backup list.
        findPreference("recover_local").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                } else {
                    dialog();
                }

                return false;
            }
        });

        // OK sets "rate" and opens the store page. Cancel stores under "rate_long" the time taken
        // when the preference was tapped, not when Cancel is pressed.
        findPreference("rate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                final Calendar cc = Calendar.getInstance();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                LayoutInflater ltInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = ltInflater.inflate(R.layout.rate, null, false);

                builder.setView(view);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sp.edit().putBoolean("rate", true).commit();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.pregnancy")));
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sp.edit().putLong("rate_long", cc.getTimeInMillis()).commit();
                    }
                });

                builder.create().show();


                return false;
            }
        });
        findPreference("share").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.pregnancy");
                startActivity(intent);
                return false;
            }
        });
        // Opens Help with the "key" extra set to 6.
        findPreference("policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), Help.class);
                intent.putExtra("key", 6);
                startActivity(intent);
                return false;
            }
        });


        // Picking a unit stores its index, updates this summary and calls refresh() so pre_preg's
        // summary switches units at once.
        final Preference unit_w = findPreference("unit_w");
        unit_w.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(items, sp.getInt("unit_w", 0), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss();
                                sp.edit().putInt("unit_w", item).commit();
                                unit_w.setSummary(items[item]);
                                refresh();
                            }
                        }).setTitle(unit_w.getTitle()).show();
                return false;
            }
        });


        // Only stores the choice and sets the "refresh" flag; nothing on this screen is redrawn
        // for it.
        final Preference first_day = findPreference("first_day");
        first_day.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(items2, sp.getInt("first_day", 0), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss();
                                sp.edit().putInt("first_day", item).commit();
                                first_day.setSummary(items2[item]);
                                sp.edit().putBoolean("refresh", true).commit();
                            }
                        }).setTitle(first_day.getTitle()).show();
                return false;
            }
        });

        // Initial summaries index directly into the arrays, so the stored values must be 0 or 1.
        unit_w.setSummary(items[sp.getInt("unit_w", 0)]);
        first_day.setSummary(items2[sp.getInt("first_day", 0)]);


        end_preg = findPreference("end_preg");
        end_preg.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                dialog_end();
                return false;
            }
        });


        // Passes the loaded height and the weight rounded to tenths. If both are 0 (not yet
        // entered), the dialog opens with 165 and 55 instead.
        pre_preg = findPreference("pre_preg");
        pre_preg.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                float h = SettingsFragment.this.h;
                float w = Math.round(SettingsFragment.this.w * 10) / 10f;
                if (h == 0f && w == 0f) {
                    h = 165;
                    w = 55;
                }

                dialog_prepreg(h, w);
                return false;
            }
        });


        sett_preg = findPreference("sett_preg");
        sett_preg.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), PDR.class));
                return false;
            }
        });


        // After confirmation, this clears the SETT columns that refresh() reads, deletes all rows
        // of CONTRA, KICK, KEGEL and DIARY, sets the "refresh" flag and redraws the summaries. The
        // database field is replaced by a fresh connection from a new DB helper.
        stop_preg = findPreference("stop_preg");
        stop_preg.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.stop_preg));
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DB mDatabaseHelper = new DB(getActivity());
                        database = mDatabaseHelper.getWritableDatabase();
                        ContentValues cv = new ContentValues();
                        cv.put("VID_END", 0);
                        cv.put("COMM", "");
                        cv.put("DATE_END", "");
                        cv.put("DATE_PDR", "");
                        cv.put("DATE_MENSTR", "");
                        cv.put("WEIGHT", 0);
                        cv.put("HEIGHT", 0);
                        database.update("SETT", cv, null, null);
                        database.delete("CONTRA", null, null);
                        database.delete("KICK", null, null);
                        database.delete("KEGEL", null, null);
                        database.delete("DIARY", null, null);
                        sp.edit().putBoolean("refresh", true).commit();
                        refresh();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                builder.create().show();
                return false;
            }
        });


        // Has to come after end_preg, sett_preg and pre_preg are assigned, because refresh()
        // writes their summaries.
        refresh();

    }

    /**
     * Copies the app database file named databaseName to external storage: the "old_db" name goes
     * straight into IamPregnant, and every other name into IamPregnant/Backups. Nothing happens if
     * storage is not writable or the file is missing; any exception is only logged, and a toast
     * appears only after a copy finishes.
     */
    public void exportDatabse(String databaseName, String name) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            if (sd.canWrite()) {
                File currentDB = getActivity().getDatabasePath(databaseName);
                if (currentDB.exists()) {
                    String currentDBPath = currentDB.getPath();
                    String backupDBPath = "/IamPregnant/Backups/" + name;
                    if (name.equals("old_db")) {
                        backupDBPath = "/IamPregnant/" + name;
                    }
                    File currentDB1 = new File(currentDBPath);
                    File backupDB = new File(sd, backupDBPath);
                    if (currentDB1.exists()) {
                        FileChannel src = new FileInputStream(currentDB1).getChannel();
                        FileChannel dst = new FileOutputStream(backupDB).getChannel();
                        // Copies src.size() bytes starting at position 0 of the destination, so
                        // the backup holds the whole file.
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                        Toast.makeText(getActivity(), "success", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("e", e.toString());
        }
    }


    /**
     * name is the full path from the backup list. The live pregnancy.db must already exist,
     * otherwise a toast is shown. After the copy, MainActivity is started with NEW_TASK and
     * CLEAR_TOP, since this fragment's connection is now closed. Exceptions are only logged.
     */
    public void importDatabse(String name) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            if (sd.canWrite()) {
                File currentDB = getActivity().getDatabasePath("pregnancy.db");
                if (currentDB.exists()) {
                    File backupDB = new File(name);
                    if (backupDB.exists()) {
                        FileChannel src = new FileInputStream(backupDB).getChannel();
                        // The open connection is closed and the old file with its journal removed,
                        // so the copy replaces a database no connection is writing to.
                        database.close();
                        SQLiteDatabase.deleteDatabase(currentDB);
                        FileChannel dst = new FileOutputStream(currentDB).getChannel();
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                        Intent intent = new Intent(getActivity(), MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(getActivity(), "db not found", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.e("e", e.toString());
        }
    }


    /**
     * Shows one row per entry of the shared lists. The delete icon removes the file and the same
     * index from all three lists, and tapping a row asks whether to restore that backup.
     */
    public class BackupAdapter extends RecyclerView.Adapter<BackupAdapter.MyViewHolder> {

        public int vid = 0;

        public BackupAdapter(int i) {
            vid = i;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.item_backup, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Row text is the file name and its truncated size, for example "name | 3Kb".
            holder.title.setText(names.get(position) + " | " + size.get(position));
            holder.del.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.do_you_want_to_delete));
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The position captured at bind time picks the file and the list
                            // entries; notifyDataSetChanged then rebinds every row so the
                            // listeners get the new positions.
                            File file = new File(path.get(position));
                            file.delete();
                            names.remove(position);
                            size.remove(position);
                            path.remove(position);
                            notifyDataSetChanged();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.create().show();

                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.rec_bac) + " " + names.get(position) + "?");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Restores from the full path stored at this row's index.
                            importDatabse(path.get(position));
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.create().show();

                }
            });

        }

        @Override
        public int getItemCount() {
            // The count comes from names, so the three lists must stay the same length.
            return names.size();
        }

        /**
         * Holds the title text and the delete icon of one item_backup row.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public ImageView del;

            public MyViewHolder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.title);
                del = (ImageView) view.findViewById(R.id.del);
            }
        }
    }
}
