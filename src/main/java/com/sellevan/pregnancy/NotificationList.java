/*
 * Lists every reminder stored in the NOTIFI table and lets the user switch each one on or off or
 * open it. load_notifi refills arr_notifi from the database, and NotifiAdapter reads that list
 * directly, so the adapter must be notified after each refill; onResume does both. The floating
 * button starts AddNotifi with no extras, while a row tap passes that row's id. Each row's switch
 * writes the OFF column straight to the database.
 */
package com.sellevan.pregnancy;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevan.pregnancy.type.TypeNotifi;
import com.sellevan.pregnancy.type.TypeNotifiPill;
import com.sellevan.pregnancy.type.TypePill;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

public class NotificationList extends AppCompatActivity {

    public Toolbar toolbar;
    public String[] arr_alert;
    public String[]arr_period;
    public Gson gson;
    public SQLiteDatabase database;
    public DB db;
    public String time_format;
    public String[] arr_unit;
    public String[] arr_val;
    public Type type_pill;
    public Type type_notifi;
    public TextView no_notifi;
    public ArrayList<TypeNotifi> arr_notifi = new ArrayList<>();
    public NotifiAdapter adapter_notifi;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_list_notifi_pill);
        toolbar = findViewById(R.id.toolbar);
        // toolbar as action bar with a back arrow
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        toolbar.setTitle(getString(R.string.reminders));

        gson = new Gson();
        arr_alert = getResources().getStringArray(R.array.alert);
        type_pill = new TypeToken<TypePill>() {}.getType();
        type_notifi = new TypeToken<TypeNotifiPill>() {}.getType();
        arr_unit = getResources().getStringArray(R.array.unit_pill);
        arr_val = getResources().getStringArray(R.array.val_pill);
        arr_period = getResources().getStringArray(R.array.period);

        db = new DB(this);
        database = db.getWritableDatabase();
        // Follows the device's 24-hour setting, so 14:05 is shown either as "14:05" or as "02:05
        // PM".
        time_format = android.text.format.DateFormat.is24HourFormat(this) ? "kk:mm" : "hh:mm a";

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(NotificationList.this, AddNotifi.class));
            }
        });

        // no_notifi is still null at this point, so load_notifi skips its empty-state toggle and
        // the check after the adapter is set does that job instead.
        load_notifi();

        RecyclerView rv = (RecyclerView) findViewById(R.id.recycler);
        rv.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false));

        adapter_notifi = new NotifiAdapter();
        rv.setAdapter(adapter_notifi);
        rv.setHasFixedSize(true);

        no_notifi = (TextView)findViewById(R.id.no);
        if(arr_notifi.size()>0){no_notifi.setVisibility(View.GONE);}else{no_notifi.setVisibility(View.VISIBLE);}

    }

    /**
     * Keeps no copy of the data: the item count and every bind read arr_notifi as it stands, so
     * the list must not change without notifyDataSetChanged.
     */
    public class NotifiAdapter extends RecyclerView.Adapter<NotifiAdapter.MyViewHolder> {


        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView txt1, txt2, txt3,txt4;
            public SwitchCompat sw; public TextView time;
            public ImageView iw;
            public MyViewHolder(View v) {
                super(v);
                time = (TextView)v.findViewById(R.id.time);
                txt1 = (TextView)v.findViewById(R.id.txt1);
                txt2 = (TextView)v.findViewById(R.id.txt2);
                txt3 = (TextView)v.findViewById(R.id.txt3);
                txt4 = (TextView)v.findViewById(R.id.txt4);
                iw = (ImageView)v.findViewById(R.id.icon);
                sw = (SwitchCompat) v.findViewById(R.id.sw);

            }
        }

        @Override
        public int getItemCount() {
            return arr_notifi.size();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(NotificationList.this)
                    .inflate(R.layout.item_list_notifi, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Only hour and minute are set on today's calendar because just the time of day is
            // formatted. For h=7 and min=30 the row shows "07:30" in 24-hour mode.
            Calendar ca = Calendar.getInstance();
            ca.set(Calendar.HOUR_OF_DAY, arr_notifi.get(position).h);
            ca.set(Calendar.MINUTE, arr_notifi.get(position).min);
            holder.time.setText(DateFormat.format(time_format, ca));
            holder.txt1.setText(arr_notifi.get(position).title);
            if(arr_notifi.get(position).subtitle.length()>0){
                holder.txt2.setVisibility(View.VISIBLE);
                holder.txt2.setText(arr_notifi.get(position).subtitle);
            }else{holder.txt2.setVisibility(View.GONE);}

            // A date of 0 hides the date line. Any positive value is formatted as milliseconds
            // since the epoch using the app's date_format string.
            if(arr_notifi.get(position).date>0){
                holder.txt3.setVisibility(View.VISIBLE);
                holder.txt3.setText(DateFormat.format(getString(R.string.date_format), arr_notifi.get(position).date));
            }else{holder.txt3.setVisibility(View.GONE);}

            // period and alert are used as indexes into R.array.period and R.array.alert, so they
            // must lie within those arrays. The two names are joined by a middle dot, for example
            // period[1] · alert[0].
            holder.txt4.setText(arr_period[arr_notifi.get(position).period]+" \u00B7 "+arr_alert[arr_notifi.get(position).alert]);

            // The pairing of kind to colour matches the one Notifi uses for the notification's
            // accent colour.
            switch (arr_notifi.get(position).vid){
                case 0: holder.iw.setBackgroundResource(R.drawable.circle_blue); holder.iw.setImageResource(R.drawable.ic_pill_24); break;
                case 1: holder.iw.setBackgroundResource(R.drawable.circle_blue); holder.iw.setImageResource(R.drawable.ic_doctor_24); break;
                case 2: holder.iw.setBackgroundResource(R.drawable.circle_amber); holder.iw.setImageResource(R.drawable.ic_weight_24); break;
                case 3: holder.iw.setBackgroundResource(R.drawable.circle_green); holder.iw.setImageResource(R.drawable.ic_kick_24); break;
                case 4: holder.iw.setBackgroundResource(R.drawable.circle_blue); holder.iw.setImageResource(R.drawable.ic_kegel_24); break;
                case 5: holder.iw.setBackgroundResource(R.drawable.circle_blue); holder.iw.setImageResource(R.drawable.ic_fitness_24); break;
                case 6: holder.iw.setBackgroundResource(R.drawable.circle_deep_orange); holder.iw.setImageResource(R.drawable.ic_pressure); break;
                case 7: holder.iw.setBackgroundResource(R.drawable.circle_amber); holder.iw.setImageResource(R.drawable.ic_notifications_white_24dp); break;
            }

            // The recycled holder still carries the previous row's listener; it is dropped first so
            // setChecked does not write this row's state into that row.
            holder.sw.setOnCheckedChangeListener(null);
            if(arr_notifi.get(position).check==1){holder.sw.setChecked(true);}else{holder.sw.setChecked(false);}

            // A new listener is attached on each bind and replaces the one from the holder's
            // previous row. A checked switch writes OFF=1 and an unchecked one writes OFF=0, which
            // is the column Notifi tests before posting. arr_notifi keeps its old value until the
            // next load_notifi.
            holder.sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ContentValues cv = new ContentValues();
                    cv.put("OFF", isChecked ? 1 : 0);
                    database.update("NOTIFI", cv, "id" + "=" + arr_notifi.get(position).id, null);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(NotificationList.this, AddNotifi.class);
                    Bundle b=new Bundle();
                    // Passing the "id" extra is what separates opening an existing reminder from
                    // the floating button's plain start.
                    b.putInt("id", arr_notifi.get(position).id);
                    i.putExtras(b);
                    startActivity(i);
                }
            });

        }


    }

    /**
     * Clears the list first so that deleted rows disappear. The sort puts rows with OFF=1 first,
     * then orders by REPEAT, then by time of day; two enabled rows with equal REPEAT at 9:15 and
     * 8:40 come out as 8:40, then 9:15.
     */
    public void load_notifi() {
        arr_notifi.clear();
        Cursor c = database.query("NOTIFI", null, null, null, null, null, "OFF DESC, REPEAT ASC, H ASC, MIN ASC");
        if (c.moveToFirst()) {
            do {
                // A null projection returns every column in table order, so getInt(0) reads the
                // table's first column.
                arr_notifi.add(new TypeNotifi(
                        c.getInt(c.getColumnIndex("H")),
                        c.getInt(c.getColumnIndex("MIN")),
                        c.getString(c.getColumnIndex("TITLE")),
                        c.getInt(c.getColumnIndex("REPEAT")),
                        c.getLong(c.getColumnIndex("DAT")),
                        c.getInt(c.getColumnIndex("OFF")),
                        c.getString(c.getColumnIndex("TITLE")),
                        c.getInt(0),
                        c.getString(c.getColumnIndex("SUBTITLE")),
                        c.getInt(c.getColumnIndex("VID")),
                        c.getInt(c.getColumnIndex("ALERT")),
                        c.getString(c.getColumnIndex("SOURCE"))
                ));
            } while (c.moveToNext());
        }
        c.close();

        // This is skipped on the call made from onCreate; calls from onResume update the
        // empty-state text.
        if(no_notifi!=null){
            if(arr_notifi.size()>0){no_notifi.setVisibility(View.GONE);}else{no_notifi.setVisibility(View.VISIBLE);}
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Always returns true, so every item counts as handled, but only the toolbar's up arrow
        // acts, by closing the screen.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // onResume also runs right after onCreate, so the list is read twice on first launch.
        // After that, this reload picks up reminders added or edited in AddNotifi before the
        // adapter redraws.
        load_notifi();
        adapter_notifi.notifyDataSetChanged();
    }

}
