/*
 * Shows a dialog for entering height and pre-pregnancy weight, using metric or imperial pickers
 * depending on the "unit_w" preference. The constructor hides the layouts for the other system,
 * fills the pickers from the given height in centimetres and the given weight, and shows the
 * dialog at once. On Apply, the picker values are joined back into centimetres and the metric
 * weight unit and written to the WEIGHT and HEIGHT columns of SETT; Cancel only dismisses. The
 * handler reads the preference again, so its branch must match the one that set up the pickers.
 */
package com.sellevan.pregnancy.dialogs;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.other.Converter;

public class SetPrePregnacyWeight {

    /**
     * Imperial pickers: np2 feet, np3 whole inches, np4 tenths of an inch, np7 whole pounds, np8
     * tenths of a pound; they are assigned only in the imperial branch.
     */
    public NumberPicker np2;
    public NumberPicker np3;
    public NumberPicker np4;
    public NumberPicker np7, np8;

    /**
     * Metric pickers: np centimetres, np5 whole weight units, np6 tenths; they are assigned only
     * in the metric branch.
     */
    public NumberPicker np;
    public NumberPicker np5, np6;

    public Context context;
    /**
     * Default preferences, read for "unit_w" both when the pickers are set up and again in the
     * Apply handler.
     */
    public final SharedPreferences sp;

    public SetPrePregnacyWeight(final Context context, float height, float weight){
        this.context = context;

        sp = PreferenceManager.getDefaultSharedPreferences(context);
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.pre_pregnancy_weight, null);

        // 0 = metric units, otherwise imperial
        if (sp.getInt("unit_w", 0) == 0) {
            LinearLayout eng1 = (LinearLayout) dialogView.findViewById(R.id.english_height);
            eng1.setVisibility(View.GONE);

            LinearLayout eng2 = (LinearLayout) dialogView.findViewById(R.id.english_weight);
            eng2.setVisibility(View.GONE);

            np = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
            np.setMaxValue(220);
            np.setMinValue(50);
            // The cast truncates the height to whole centimetres, so 170.6 shows as 170.
            np.setValue((int) height);

            np5 = (NumberPicker) dialogView.findViewById(R.id.numberPicker5);
            np5.setMaxValue(200);
            np5.setMinValue(30);
            np5.setValue(Math.round(weight * 10) / 10);

            np6 = (NumberPicker) dialogView.findViewById(R.id.numberPicker6);
            np6.setMaxValue(9);
            np6.setMinValue(0);
            // The weight is rounded to tenths, whose digit goes to its own picker: 62.5 gives np5 =
            // 62 and np6 = 5, 45.99 gives 46 and 0.
            np6.setValue(Math.round(weight * 10) % 10);
        } else {
            LinearLayout metrH = (LinearLayout) dialogView.findViewById(R.id.metric_height);
            metrH.setVisibility(View.GONE);

            LinearLayout metrW = (LinearLayout) dialogView.findViewById(R.id.metric_weight);
            metrW.setVisibility(View.GONE);

            np7 = (NumberPicker) dialogView.findViewById(R.id.numberPicker7);
            // The Apply handler divides by Converter.k, so both directions must use the same
            // factor; the pounds are rounded to tenths before they are split.
            float weightLb = Math.round(weight * Converter.k * 10) / 10f;
            np7.setMaxValue(450);
            np7.setMinValue(60);
            // The pound value is split like the metric weight: 137.8 gives np7 = 137 and np8 = 8.
            np7.setValue((int) weightLb);

            np8 = (NumberPicker) dialogView.findViewById(R.id.numberPicker8);
            np8.setMaxValue(9);
            np8.setMinValue(0);
            np8.setValue(Math.round((weightLb - (int)weightLb) * 10));

            float heightIn = Math.round(height / 2.54F * 10) / 10F;
            // Rounded to tenths, then split into feet and inches: 170 cm is 66.9 in, which gives 5
            // ft with 6.9 in left over.
            int heightFt = (int) (heightIn / 12);

            np2 = (NumberPicker) dialogView.findViewById(R.id.numberPicker2);
            np2.setMaxValue(7);
            np2.setMinValue(0);
            np2.setValue(heightFt);

            // Only the inches left after whole feet remain: 66.9 - 60 = 6.9.
            heightIn = heightIn - heightFt * 12;

            np3 = (NumberPicker) dialogView.findViewById(R.id.numberPicker3);
            np3.setMaxValue(11);
            np3.setMinValue(0);
            np3.setValue((int) heightIn);

            np4 = (NumberPicker) dialogView.findViewById(R.id.numberPicker4);
            np4.setMaxValue(9);
            np4.setMinValue(0);
            // Tenths of an inch: 6.9 gives np3 = 6 and np4 = 9.
            np4.setValue(Math.round((heightIn - (int)heightIn) * 10));
        }

        ad.setView(dialogView);
        ad.setPositiveButton(context.getString(R.string.apply), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                float h, w;

                // The pickers of the other branch are null, so this test must give the same result
                // it gave at setup.
                if (sp.getInt("unit_w", 0) == 0) {
                    h = np.getValue();

                    float w1 = np5.getValue();
                    float w2 = (float) np6.getValue() / 10;
                    // Whole units plus tenths: 62 and 5 give 62.5.
                    w = w1 + w2;
                } else {
                    float he1 = np2.getValue() * 12;
                    float he2 = np3.getValue();
                    float he3 = ((float) np4.getValue()) / 10;
                    // Total inches times 2.54: 5 ft, 6 in and 9 tenths is 66.9 in, or about 169.9
                    // cm, so a stored 170 does not come back exactly after an imperial round trip.
                    h = (he1 + he2 + he3) * 2.54F;

                    float w1 = np7.getValue();
                    float w2 = (float) np8.getValue() / 10;
                    float pounds = w1 + w2;
                    w = pounds / Converter.k;
                }

                DB dbh = new DB(context);
                SQLiteDatabase database = dbh.getWritableDatabase();

                ContentValues cv = new ContentValues();
                cv.put("WEIGHT", w);
                cv.put("HEIGHT", h);
                // A null where clause updates every row of SETT; if the table has no rows, nothing
                // is written, because update never inserts.
                database.update("SETT", cv, null, null);
                dbh.close();
            }
        });
        ad.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog is shown from the constructor itself, and the click handlers reach the
        // pickers through this instance's fields.
        ad.show();
    }
}
