/*
 * Holds shared constants for preference and purchase keys, a long Toast helper, and a fixed
 * palette of colour resource ids.
 */
package com.sellevan.pregnancy;

import android.content.Context;
import android.widget.Toast;

public class Helper {
    public static final String SHARED_PREF = "shared_pref";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String ITEM_ONE_ID = "premium";
    public static final String PURCHASE_TOKEN = "purchase_token";
    public static final int RESPONSE_CODE = 1001;
    public static final String DEVELOPER_PAYLOAD = "developer_payload";

    /**
     * Shows the toast through the application context taken from the context passed in.
     */
    public static void displayMessage(Context context, String message) {
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * 18 colour resource ids in a fixed order, so valid indexes run from 0 to 17.
     */
    public static Integer[] color = new Integer[]{R.color.md_red_400, R.color.md_pink_400, R.color.md_purple_400, R.color.md_deep_purple_400,
            R.color.md_indigo_400, R.color.md_blue_400, R.color.md_light_blue_400, R.color.md_cyan_400, R.color.md_teal_400,
            R.color.md_green_400, R.color.md_light_green_400, R.color.md_lime_400, R.color.md_yellow_400, R.color.md_amber_400,
            R.color.md_orange_400, R.color.md_deep_orange_400, R.color.md_brown_400, R.color.md_grey_400};
}
