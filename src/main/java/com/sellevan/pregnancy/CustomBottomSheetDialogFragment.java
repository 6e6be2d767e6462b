/*
 * Shows a bottom sheet for one calendar day. It lists entry types in a two-column grid and opens
 * the matching add screen for the one that is tapped. newInstance stores year, month and day in
 * the arguments, and onCreate reads them back. onCreateView then builds the grid, opens the
 * database helper and prints the formatted day. The inner adapter takes each label from the menu
 * string array, and each icon and tint from the parallel arrays at the same position. A tap closes
 * the sheet and starts the chosen screen with the day in its extras, and onDestroyView closes the
 * helper that onCreateView opened.
 */
package com.sellevan.pregnancy;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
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

import java.util.ArrayList;
import java.util.Calendar;

public class CustomBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public RecyclerView mRecyclerView;

    public MyAdapter2 mAdapter2;

    /**
     * Year, month and day shown by the sheet. The month goes unchanged into Calendar.set, so it
     * follows Calendar's zero-based months, where 0 is the first month.
     */
    public int y, m, d;

    public DB dbHelper;
    public SQLiteDatabase db;

    public String[] mDataset;
    public int ids[] = {10, 11, 12, 13, 14, 15, 19, 16, 17, 18, 2, 3, 4, 5, 6, 7, 8, 9, 1, 20, 0};
    /**
     * Indexed by adapter position, in step with the switch in onBindViewHolder: position 0 is a
     * note, 8 is pressure, 9 a medical test. The menu string array must have no more than these ten
     * entries, or binding runs past the end.
     */
    public Integer icons[] = {R.drawable.ic_event_note_white_24dp, R.drawable.ic_doctor_24, R.drawable.ic_symp_24, R.drawable.ic_weight_24,
            R.drawable.ic_pill_24, R.drawable.ic_love_24, R.drawable.ic_emo1, R.drawable.ic_fitness_24, R.drawable.ic_pressure, R.drawable.ic_test_24};

    /**
     * Tint for each position, cycling amber, light blue and deep orange. Like icons it is indexed
     * by adapter position and has ten entries, so position 3 (the weight icon) is tinted amber.
     */
    public Integer color[] = {R.color.md_amber_400, R.color.md_light_blue_400, R.color.md_deep_orange_400,
            R.color.md_amber_400, R.color.md_light_blue_400, R.color.md_deep_orange_400, R.color.md_amber_400,
            R.color.md_light_blue_400, R.color.md_deep_orange_400, R.color.md_amber_400};

    public ArrayList<Integer> a_ids = new ArrayList<>();

    /**
     * onCreate depends on these three argument keys, and getArguments() returns null for a
     * fragment built without arguments, so the sheet is meant to be created through this method.
     */
    public static CustomBottomSheetDialogFragment newInstance(int y, int m, int d) {
        CustomBottomSheetDialogFragment f = new CustomBottomSheetDialogFragment();
        Bundle args = new Bundle();
        args.putInt("ty",y);
        args.putInt("tm",m);
        args.putInt("td",d);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key falls back to 0. All three values are later copied unchanged into the
        // extras of the screen that gets launched.
        y = getArguments().getInt("ty", 0);
        m = getArguments().getInt("tm", 0);
        d = getArguments().getInt("td", 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.content_dialog_bottom_sheet, container, false);

        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        // Two columns, so ten entries fill five full rows.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        // Opened here and closed in onDestroyView, so each view creation is paired with one close.
        dbHelper = new DB(getActivity());
        db = dbHelper.getWritableDatabase();


        // The adapter reports this array's length as its item count, so the menu array alone
        // decides how many cells appear.
        mDataset = getResources().getStringArray(R.array.menu);

        mAdapter2 = new MyAdapter2();

        mRecyclerView.setAdapter(mAdapter2);


        // getInstance starts from the current moment, and set replaces only year, month and day,
        // leaving the time of day as it was.
        Calendar c_day = Calendar.getInstance();
        c_day.set(y, m, d);

        TextView date = (TextView) contentView.findViewById(R.id.date);
        date.setText(DateFormat.format(getString(R.string.date_format2), c_day));


        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing the helper also closes the database handle that was obtained from it in
        // onCreateView.
        dbHelper.close();
    }


    public class MyAdapter2 extends RecyclerView.Adapter<MyAdapter2.ViewHolder> {


        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView title;
            public ImageView icon;


            public ViewHolder(View itemView) {
                super(itemView);

                title = itemView.findViewById(R.id.title);
                icon = itemView.findViewById(R.id.icon);


            }
        }

        public MyAdapter2() {
        }

        @Override
        public MyAdapter2.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_menu, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            holder.title.setText(mDataset[position]);
            holder.icon.setImageResource(icons[position]);
            // MULTIPLY multiplies each icon pixel by the tint, so white parts of a drawable take
            // the tint color and the icon keeps its own transparency.
            holder.icon.setColorFilter(ContextCompat.getColor(getActivity(), color[position]), PorterDuff.Mode.MULTIPLY);


            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The sheet is dismissed before the intent is built. Because position is a
                    // final parameter, each listener keeps the position it was bound with.
                    dismiss();
                    Intent intent = null;
                    Bundle bundle = new Bundle();

                    // A position above 9 leaves intent null, and putExtras below would then throw
                    // a NullPointerException.
                    switch (position) {
                        case 0:
                            intent = new Intent(getActivity(), AddNote.class);
                            break;
                        case 1:
                            intent = new Intent(getActivity(), AddDoctor.class);
                            break;
                        case 2:
                            intent = new Intent(getActivity(), AddSymp.class);
                            break;
                        case 3:
                            intent = new Intent(getActivity(), AddWeight.class);
                            break;
                        case 4:
                            intent = new Intent(getActivity(), AddPill.class);
                            break;
                        case 5:
                            intent = new Intent(getActivity(), AddLove.class);
                            break;
                        case 6:
                            intent = new Intent(getActivity(), AddMood.class);
                            break;
                        case 7:
                            intent = new Intent(getActivity(), AddFitness.class);
                            break;
                        case 8:
                            intent = new Intent(getActivity(), AddPressure.class);
                            break;
                        case 9:
                            intent = new Intent(getActivity(), AddTest.class);
                            break;
                    }

                    // Every screen receives the same four extras: id fixed at 0, plus the sheet's
                    // year, month and day.
                    bundle.putInt("id", 0);
                    bundle.putInt("y", y);
                    bundle.putInt("m", m);
                    bundle.putInt("d", d);
                    intent.putExtras(bundle);
                    startActivity(intent);


                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.length;
        }

    }
}
