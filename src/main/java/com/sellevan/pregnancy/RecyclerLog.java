/*
 * Renders a list of diary entries in a RecyclerView, showing rows whose vid_log is 0 as date
 * headers and all other rows as log cards. For each card, onBindViewHolder chooses an icon, a
 * background and a title from the entry's vid. It does this by parsing the JSON stored in the
 * entry's title with Gson and looking up ids in the parallel name, id and icon lists passed to the
 * constructor. A week label is computed from date_start and date_end, which set_date can replace.
 * The card's popup menu and click lead to delete, which removes the row from the DIARY table and
 * from itemList after confirmation, or to edit, which opens the matching Add activity with the
 * entry id.
 */
package com.sellevan.pregnancy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevan.pregnancy.activity.AddDoctor;
import com.sellevan.pregnancy.activity.AddFitness;
import com.sellevan.pregnancy.activity.AddLove;
import com.sellevan.pregnancy.activity.AddMood;
import com.sellevan.pregnancy.activity.AddNote;
import com.sellevan.pregnancy.activity.AddPill;
import com.sellevan.pregnancy.activity.AddPressure;
import com.sellevan.pregnancy.activity.AddSymp;
import com.sellevan.pregnancy.activity.AddTest;
import com.sellevan.pregnancy.activity.AddWeight;
import com.sellevan.pregnancy.holder.HeaderViewHolder;
import com.sellevan.pregnancy.holder.LogViewHolders;
import com.sellevan.pregnancy.other.Converter;
import com.sellevan.pregnancy.type.LogItems;
import com.sellevan.pregnancy.type.TypeDoctor;
import com.sellevan.pregnancy.type.TypeFitness;
import com.sellevan.pregnancy.type.TypePill;
import com.sellevan.pregnancy.type.TypePressure;
import com.sellevan.pregnancy.type.TypeSymp;
import com.sellevan.pregnancy.type.TypeTest;
import com.sellevan.pregnancy.type.TypeWeight;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.Period;

/**
 * Adapter over itemList with two view types; the view type is decided per position by vid_log, and
 * the card contents by vid.
 */
public class RecyclerLog extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned by getItemViewType for rows whose vid_log is 0; onCreateViewHolder inflates
     * header_layout for it.
     */
    public static final int TYPE_HEADER = 0;
    /**
     * Returned for every other row; onCreateViewHolder inflates item_log and wraps it in
     * LogViewHolders.
     */
    public static final int TYPE_ITEM = 1;
    /**
     * Stored by reference, not copied, so delete's remove changes the caller's list too.
     */
    public List<LogItems> itemList;
    /**
     * The name_, ids_ and icons_ lists are parallel: an id's index in ids_x selects the entry at
     * the same index in name_x and icons_x, so they must stay the same length and order.
     */
    public List<String> name_symp;
    public List<Integer> ids_symp;
    public List<String> name_pill;
    public List<Integer> ids_pill;
    public List<String> name_sport;
    public List<Integer> ids_sport;
    public List<String> name_analiz;
    public List<Integer> ids_analiz;
    public List<String> name_mood;
    public List<Integer> ids_mood;
    public List<Integer> icons_mood;
    public List<Integer> icons_symp;
    public List<Integer> icons_sport;
    /**
     * Start of the range used for the week label; null makes every dated row count as week 0.
     */
    public Date date_start;
    /**
     * Rows dated after this moment hide their week label; null disables that check.
     */
    public Date date_end;

    public Type type;
    public Explore fragment;


    public final SharedPreferences sp;
    /**
     * Pattern chosen once in the constructor from the device's 24-hour setting and used for every
     * card's time.
     */
    public final String time_format;
    public Context context;
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
    public String[] arr_unit;
    public String[] arr_val;
    /**
     * Indexed by TypeDoctor.vid_doctor to get the card title for doctor entries.
     */
    public final String[] arr_doctor;
    /**
     * Holds the low, middle and high labels in that order; symptom intensity values 1 to 3 map to
     * indexes 0 to 2.
     */
    public String[] arr_intens;
    public int lastPosition = 0;
    public boolean fl2 = true;
    public static final int MAX_WIDTH = 1024;
    public static final int MAX_HEIGHT = 768;
    /**
     * ceil(sqrt(1024 * 768)) = ceil(886.8...) = 887.
     */
    public int size = (int) Math.ceil(Math.sqrt(MAX_WIDTH * MAX_HEIGHT));
    public Gson gson;
    /**
     * Built once so each bind can reuse them in gson.fromJson instead of making a new TypeToken
     * per row.
     */
    public Type type_pill, type_symp, type_doctor, type_pressure, type_fitness, type_weight, type_test;

    public RecyclerLog(Context context, List<LogItems> itemList, List<String> name_symp, List<Integer> ids_symp, List<Integer> icons_symp,
                       List<String> name_pill, List<Integer> ids_pill,
                       List<String> name_sport, List<Integer> ids_sport, List<Integer> icons_sport, List<String> name_analiz, List<Integer> ids_analiz,
                       List<String> name_mood, List<Integer> ids_mood, List<Integer> icons_mood, Date date_start, Date date_end) {
        this.itemList = itemList;
        this.context = context;
        this.name_symp = name_symp;
        this.ids_symp = ids_symp;
        this.name_pill = name_pill;
        this.ids_pill = ids_pill;
        this.name_sport = name_sport;
        this.ids_sport = ids_sport;
        this.name_analiz = name_analiz;
        this.ids_analiz = ids_analiz;
        this.name_mood = name_mood;
        this.ids_mood = ids_mood;
        this.icons_mood = icons_mood;
        this.icons_symp = icons_symp;
        this.icons_sport = icons_sport;
        this.date_start = date_start;
        this.date_end = date_end;
        // Uses a 24-hour pattern when the device is set to 24-hour time, and otherwise a 12-hour
        // pattern with an AM/PM marker.
        time_format = (DateFormat.is24HourFormat(context)) ? "kk:mm" : "hh:mm a";
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        arr_unit = context.getResources().getStringArray(R.array.unit_pill);
        arr_val = context.getResources().getStringArray(R.array.val_pill);
        arr_doctor = context.getResources().getStringArray(R.array.doctor);
        // The order here must match intensity values 1, 2, 3, because the bind code reads
        // arr_intens[intens - 1].
        arr_intens = new String[]{context.getString(R.string.low), context.getString(R.string.midd), context.getString(R.string.hight)};
        gson = new Gson();
        type_pill = new TypeToken<TypePill>() {
        }.getType();
        type_symp = new TypeToken<TypeSymp>() {
        }.getType();
        type_doctor = new TypeToken<TypeDoctor>() {
        }.getType();
        type_pressure = new TypeToken<TypePressure>() {
        }.getType();
        type_fitness = new TypeToken<TypeFitness>() {
        }.getType();
        type_weight = new TypeToken<TypeWeight>() {
        }.getType();
        type_test = new TypeToken<TypeTest>() {
        }.getType();
    }

    /**
     * Wraps each Date in a Joda DateTime and passes null through as null, then returns the Period
     * between the two.
     */
    private Period calcDiff(Date date1, Date date2) {


        org.joda.time.DateTime dt1 = (date1 == null) ? null : new org.joda.time.DateTime(date1);
        org.joda.time.DateTime dt2 = (date2 == null) ? null : new org.joda.time.DateTime(date2);
        return new Period(dt1, dt2);
    }

    /**
     * A row counts as a header only when its vid_log is 0; the index must be valid for itemList.
     */
    private boolean isPositionHeader(int position) {
        return itemList.get(position).vid_log == 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // The type comes from getItemViewType, so only the two constants are expected; any other
        // value throws.
        if (viewType == TYPE_HEADER) {
            View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_layout, parent, false);
            return new HeaderViewHolder(header);
        }
        if (viewType == TYPE_ITEM) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log, parent, false);
            return new LogViewHolders(layoutView);
        }

        throw new RuntimeException("No match for " + viewType + ".");
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {


        // Header rows only show the row's date text; the card-specific logic below does not apply
        // to them.
        if (viewHolder instanceof HeaderViewHolder) {


            ((HeaderViewHolder) viewHolder).headerTitle.setText(itemList.get(position).date);

        } else if (viewHolder instanceof LogViewHolders) {

            // Only rows with a non-zero digit show the day number, the day text and the week
            // label; other rows set them INVISIBLE, so the layout still reserves their space and
            // cards stay aligned.
            if (itemList.get(position).digit != 0) {
                ((LogViewHolders) viewHolder).digit.setText("" + itemList.get(position).digit);
                ((LogViewHolders) viewHolder).day.setText(itemList.get(position).day);
                ((LogViewHolders) viewHolder).digit.setVisibility(View.VISIBLE);
                // Truncating the entry time to local midnight makes the difference with date_start
                // count whole days, so entries from the same day get the same week.
                java.util.Calendar calendar_temp = Calendar.getInstance();
                calendar_temp.setTimeInMillis(itemList.get(position).timestamp);
                calendar_temp.set(Calendar.HOUR_OF_DAY, 0);
                calendar_temp.set(Calendar.MINUTE, 0);
                calendar_temp.set(Calendar.SECOND, 0);
                calendar_temp.set(Calendar.MILLISECOND, 0);
                // With no date_start the difference is 0, which yields week 0 and keeps the label
                // visible.
                long diff_s = (date_start == null) ? 0 : calendar_temp.getTimeInMillis() - date_start.getTime();
                // Example: midnight 100 days after date_start gives diffDays 100, diff_weeks 14
                // and diff_days 2, so the label reads "14" plus the week suffix. Rounded, since a
                // daylight saving change between the two midnights leaves a day an hour short.
                long diffDays = Math.round(diff_s / (double) TimeUnit.DAYS.toMillis(1));
                int diff_weeks = (int) diffDays / 7;
                long diff_days = diffDays % 7L;
                // The label is shown only for non-negative offsets up to week 42; earlier or later
                // days hide it with GONE.
                if (diffDays >= 0 && diff_weeks >= 0 && diff_weeks <= 42) {
                    ((LogViewHolders) viewHolder).week.setVisibility(View.VISIBLE);
                    ((LogViewHolders) viewHolder).week.setText(diff_weeks + " " + context.getString(R.string.w));
                } else
                    ((LogViewHolders) viewHolder).week.setVisibility(View.GONE);
                // This runs after the range check, so an entry past date_end hides the label even
                // when the week number is within range.
                if (date_end != null && date_end.getTime() < calendar_temp.getTimeInMillis()) {
                    ((LogViewHolders) viewHolder).week.setVisibility(View.GONE);
                }
            } else {
                ((LogViewHolders) viewHolder).digit.setVisibility(View.INVISIBLE);
                ((LogViewHolders) viewHolder).week.setVisibility(View.INVISIBLE);
            }

            ((LogViewHolders) viewHolder).date.setText(DateFormat.format(time_format, itemList.get(position).timestamp).toString());
            ((LogViewHolders) viewHolder).descr.setVisibility(View.GONE);
            ((LogViewHolders) viewHolder).date.setTextColor(ContextCompat.getColor(context, R.color.md_grey_500));
            // Records the most recently bound card position.
            lastPosition = position;

            (((LogViewHolders) viewHolder).title).setText(itemList.get(position).title);


            ((LogViewHolders) viewHolder).share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Anchors a popup built from the edit_del menu to the tapped share view.
                    PopupMenu popup = new PopupMenu(context, v);
                    popup.inflate(R.menu.edit_del);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {

                                // The first menu item asks for confirmation and deletes the row;
                                // the second opens the editor.
                                case R.id.menu1:
                                    delete(position);

                                    break;
                                case R.id.menu2:
                                    edit(position);
                                    break;
                            }
                            // Returning true marks every menu click as handled, including ids that
                            // match no case.
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            ((LogViewHolders) viewHolder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the card opens the same editor as the popup's edit item.
                    edit(position);
                }
            });
        }

        StringBuffer stringBuffer = new StringBuffer();
        // The row's vid chooses how the card is drawn; each case replaces the plain title set
        // above with a decoded one where it applies.
        switch (itemList.get(position).vid) {


            // Notes longer than 100 characters get the generic note title, with the full text
            // moved into the description; shorter notes keep their text as the title.
            case 1:
                ((LogViewHolders) viewHolder).icon.setImageResource(R.drawable.ic_event_note_white_24dp);
                ((LogViewHolders) viewHolder).icon.setBackgroundResource(R.drawable.circle_amber);
                if (itemList.get(position).title.length() > 100) {
                    ((LogViewHolders) viewHolder).title.setText(context.getString(R.string.note));
                    ((LogViewHolders) viewHolder).descr.setText(itemList.get(position).title);
                    ((LogViewHolders) viewHolder).descr.setVisibility(View.VISIBLE);

                } else {
                    ((LogViewHolders) viewHolder).title.setText(itemList.get(position).title);
                    ((LogViewHolders) viewHolder).descr.setVisibility(View.GONE);
                }


                break;


            case 3:
                // The row's title holds JSON for a TypePill and is decoded before any lookups.
                TypePill typePill = gson.fromJson(itemList.get(position).title, type_pill);
                ((LogViewHolders) viewHolder).icon.setImageResource(R.drawable.ic_pill_24);
                ((LogViewHolders) viewHolder).icon.setBackgroundResource(R.drawable.circle_blue);

                // The title joins the pill name found through ids_pill, the dose text from arr_val
                // and the unit from arr_unit; an unknown id or an index out of range throws and
                // falls back to the generic pill label.
                try {

                    ((LogViewHolders) viewHolder).title.setText((name_pill.get(ids_pill.indexOf(typePill.id_pill))) + " "
                            + arr_val[typePill.doza] + " " + arr_unit[typePill.unit]);
                } catch (Exception e) {
                    ((LogViewHolders) viewHolder).title.setText(context.getString(R.string.pill));
                }
                break;

            case 4:

                // The symptom JSON's id_symp chooses both the icon, through icons_symp into
                // Constants.icons, and the name below.
                TypeSymp typeSymp = gson.fromJson(itemList.get(position).title, type_symp);
                ((LogViewHolders) viewHolder).icon.setImageResource(R.drawable.ic_symp_24);
                ((LogViewHolders) viewHolder).icon.setBackgroundResource(R.drawable.circle_deep_orange);

                // Intensity 2 reads arr_intens[1]; a missing id (a symptom deleted since) or an
                // intensity outside 1 to 3 throws and falls back to the generic symptom icon and label.
                try {
                    ((LogViewHolders) viewHolder).icon.setImageResource(Constants.icons[icons_symp.get(ids_symp.indexOf(typeSymp.id_symp))]);
                    ((LogViewHolders) viewHolder).title.setText(name_symp.get(ids_symp.indexOf(typeSymp.id_symp))
                            + " \u00b7 " + arr_intens[typeSymp.intens - 1]);
                } catch (Exception e) {
                    ((LogViewHolders) viewHolder).title.setText(context.getString(R.string.symp));
                }
                break;
            case 5:

                TypeWeight typeWeight = gson.fromJson(itemList.get(position).title, type_weight);
                ((LogViewHolders) viewHolder).icon.setImageResource(R.drawable.ic_weight_24);
                ((LogViewHolders) viewHolder).icon.setBackgroundResource(R.drawable.circle_amber);

                // Any failure while building the weight text, such as a null typeWeight, falls
                // back to the plain weight label.
                try {
                    float h = typeWeight.h;
                    float w = typeWeight.w;
                    // When the unit_w preference is 0 (also the default), w is shown in kilograms
                    // rounded to one decimal, for example 63.46 becomes 634.6, rounds to 635 and
                    // is shown as 63.5. Otherwise w is multiplied by Converter.k before the same
                    // rounding and shown with the pound suffix.
                    if (sp.getInt("unit_w", 0) == 0)
                        ((LogViewHolders) viewHolder).title.setText(context.getString(R.string.weight) + ": " + (Math.round(w * 10.0f) / 10.0f) + context.getString(R.string.kg));
                    else
                        ((LogViewHolders) viewHolder).title.setText(context.getString(R.string.weight) + ": " + (Math.round(w * Converter.k * 10.0f) / 10.0f) + context.getString(R.string.lb));
                } catch (Exception e) {
                    ((LogViewHolders) viewHolder).title.setText(context.getString(R.string.weight));
                }
                break;
            case 6:
                // The fitness icon and name come from the row's spr_id rather than from the JSON;
                // the JSON only supplies v1 and v2.
                TypeFitness typeFitness = gson.fromJson(itemList.get(position).title, type_fitness);
                ((LogViewHolders) viewHolder).icon.setImageResource(R.drawable.ic_fitness_24);
                ((LogViewHolders) viewHolder).icon.setBackgroundResource(R.drawable.circle_blue);
                // v1 is added with the hour suffix only when it is positive, and v2 is always
                // added with the minute suffix; a lookup failure (a sport deleted since) shows the
                // generic fitness icon and label.
                try {
                    ((LogViewHolders) viewHolder).icon.setImageResource(Constants.icons3[icons_sport.get(ids_sport.indexOf(itemList.get(position).spr_id))]);
                    ((LogViewHolders) viewHolder).title.setText(name_sport.get(ids_sport.indexOf(itemList.get(position).spr_id))
                            + " " + (typeFitness.v1 > 0 ? (typeFitness.v1 + context.getString(R.string.h)) : "") + " " + (typeFitness.v2) + context.getString(R.string.min));
                } catch (Exception e) {
                    ((LogViewHolders) viewHolder).title.setText(context.getString(R.string.fitness));
                }
                break;

            case 7:
                ((LogViewHolders) viewHolder).icon.setImageResource(R.drawable.ic_love_24);
                ((LogViewHolders) viewHolder).icon.setBackgroundResource(R.drawable.circle_deep_orange);
                (((LogViewHolders) viewHolder).title).setText(context.getString(R.string.love));
                // The description is shown only for a non-empty title; the title text is always
                // the fixed love label.
                if (itemList.get(position).title.length() > 0) {
                    ((LogViewHolders) viewHolder).descr.setVisibility(View.VISIBLE);
                    ((LogViewHolders) viewHolder).descr.setText(itemList.get(position).title);
                }
                break;
            case 8:

                // Both the name and the icon come from spr_id inside the try, so an unknown mood
                // id falls back to the generic mood label with a default icon.
                try {
                    ((LogViewHolders) viewHolder).title.setText(name_mood.get(ids_mood.indexOf(itemList.get(position).spr_id)));
                    ((LogViewHolders) viewHolder).icon.setImageResource(Constants.icons2[icons_mood.get(ids_mood.indexOf(itemList.get(position).spr_id))]);
                    ((LogViewHolders) viewHolder).icon.setBackgroundResource(R.drawable.circle_amber);
                } catch (Exception e) {
                    ((LogViewHolders) viewHolder).title.setText(context.getString(R.string.mood));
                    ((LogViewHolders) viewHolder).icon.setImageResource(R.drawable.ic_mood_white_24dp);
                    ((LogViewHolders) viewHolder).icon.setBackgroundResource(R.drawable.circle_amber);
                }
                break;
            case 2:

                // The doctor JSON supplies vid_doctor for the title, plus ids_spr and note for the
                // description.
                TypeDoctor typeDoctor = gson.fromJson(itemList.get(position).title, type_doctor);
                ((LogViewHolders) viewHolder).icon.setImageResource(R.drawable.ic_doctor_24);
                ((LogViewHolders) viewHolder).icon.setBackgroundResource(R.drawable.circle_blue);

                try {
                    ((LogViewHolders) viewHolder).title.setText(arr_doctor[typeDoctor.vid_doctor]);
                } catch (Exception e) {
                    ((LogViewHolders) viewHolder).title.setText(context.getString(R.string.doctor));
                }
                // The description appears when either the comma-separated id list or the note is
                // non-empty.
                if (typeDoctor.ids_spr.length() > 0 || typeDoctor.note.length() > 0) {
                    ((LogViewHolders) viewHolder).descr.setVisibility(View.VISIBLE);

                    // Starting from an empty array means an empty ids_spr adds no analysis names.
                    String[] temp = new String[0];
                    if (typeDoctor.ids_spr != null && typeDoctor.ids_spr.length() > 0)
                        temp = typeDoctor.ids_spr.split(", ");
                    String str = "";

                    // Example: ids_spr "3, 7" splits into "3" and "7". Each is parsed and looked
                    // up in ids_analiz, and the matching names are joined with a newline; ids with
                    // no match are skipped.
                    for (int i = 0; i < temp.length; i++) {
                        int index_temp = ids_analiz.indexOf(Integer.parseInt(temp[i]));
                        if (index_temp >= 0) {
                            str += name_analiz.get(index_temp);
                            if (i != temp.length - 1) str += "\n";
                        }
                    }
                    ((LogViewHolders) viewHolder).descr.setText(str);
                    // A newline separates the analysis names from the note only when both are
                    // present, and the note is always appended last.
                    if (typeDoctor.note.length() > 0 && typeDoctor.ids_spr.length() > 0)
                        ((LogViewHolders) viewHolder).descr.setText(((LogViewHolders) viewHolder).descr.getText() + "\n");

                    ((LogViewHolders) viewHolder).descr.setText(
                            ((LogViewHolders) viewHolder).descr.getText() + typeDoctor.note);
                }
                break;
            case 9:

                // Builds the title as v1/v2 with the pressure unit, then v3 with the beats unit;
                // any failure shows the generic blood pressure label.
                TypePressure typePressure = gson.fromJson(itemList.get(position).title, type_pressure);
                ((LogViewHolders) viewHolder).icon.setImageResource(R.drawable.ic_pressure);
                ((LogViewHolders) viewHolder).icon.setBackgroundResource(R.drawable.circle_deep_orange);

                try {
                    ((LogViewHolders) viewHolder).title.setText((typePressure.v1) + "/" + (typePressure.v2) + " " + context.getString(R.string.mmhg) + " " + (typePressure.v3) + " " + context.getString(R.string.bpm));
                } catch (Exception e) {
                    ((LogViewHolders) viewHolder).title.setText(context.getString(R.string.blood_pressure));
                }
                break;
            case 10:

                // A test's JSON names its SPR analysis id; an unknown id shows the generic label.
                TypeTest typeTest = gson.fromJson(itemList.get(position).title, type_test);
                ((LogViewHolders) viewHolder).icon.setImageResource(R.drawable.ic_test_24);
                ((LogViewHolders) viewHolder).icon.setBackgroundResource(R.drawable.circle_green);
                try {
                    ((LogViewHolders) viewHolder).title.setText(name_analiz.get(ids_analiz.indexOf(typeTest.id_test)));
                } catch (Exception e) {
                    ((LogViewHolders) viewHolder).title.setText(context.getString(R.string.tests));
                }
                break;

        }
    }

    /**
     * Removes the entry at position only after the user confirms in a dialog.
     */
    public void delete(final int position) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

        builder.setMessage(context.getString(R.string.do_you_want));
        // The handler passed with the "Ok" label deletes the DIARY row whose id matches the entry.
        // It then removes the entry from itemList and redraws the whole list.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                DB dbr = new DB(context);
                SQLiteDatabase db = dbr.getWritableDatabase();
                db.delete("DIARY", "id=?", new String[]{"" + itemList.get(position).id + ""});
                // The row is removed from the table before it is removed from the list, because
                // itemList.get(position) is needed to read its id.
                LogItems removed = itemList.remove(position);
                // The day's next row takes over its day label, and a month header left with no row
                // before the next header goes too.
                if (position < itemList.size() && itemList.get(position).vid_log != 0 && itemList.get(position).digit == 0)
                    itemList.get(position).digit = removed.digit;
                if (position < itemList.size() && itemList.get(position).vid_log == 0 && itemList.get(position - 1).vid_log == 0)
                    itemList.remove(position - 1);
                notifyDataSetChanged();
            }
        });
        // The cancel handler does nothing, so the entry and its row are kept.
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.create().show();
    }

    /**
     * Opens the Add activity that matches the entry's vid, passing the entry's id in the extras
     * under the key "id".
     */
    public void edit(int position) {
        Intent intent=null;
        Bundle bundle=new Bundle();
        switch (itemList.get(position).vid) {




            case 1:
                intent=new Intent(context, AddNote.class);
                break;

            case 3:
                intent=new Intent(context, AddPill.class);
                break;

            case 4:
                intent=new Intent(context, AddSymp.class);
                break;

            case 5:
                intent=new Intent(context, AddWeight.class);
                break;
            case 6:
                intent=new Intent(context, AddFitness.class);
                break;
            case 7:
                intent=new Intent(context, AddLove.class);
                break;
            case 8:
                intent=new Intent(context, AddMood.class);
                break;
            case 9:
                intent=new Intent(context, AddPressure.class);
                break;
            case 10:
                intent=new Intent(context, AddTest.class);
                break;
            case 2:
                intent=new Intent(context, AddDoctor.class);
                break;

        }
        // Every target activity gets the same "id" extra, taken from the diary row, whatever the
        // vid.
        bundle.putInt("id",itemList.get(position).id);
        intent.putExtras(bundle);
        context.startActivity(intent);

    }

    /**
     * Only replaces the range fields and does not call notifyDataSetChanged, so cards already
     * bound keep their old week labels until they are bound again.
     */
    public void set_date(Date date_start, Date date_end) {
        this.date_start = date_start;
        this.date_end = date_end;

    }

    @Override
    public int getItemCount() {
        // Headers and cards share itemList, so the count includes both kinds of row.
        return itemList.size();
    }


}
