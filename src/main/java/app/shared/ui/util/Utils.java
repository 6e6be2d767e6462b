/*
 * Static helpers used by AddNotifi: toolbar set-up and the date label.
 */
package app.shared.ui.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

public final class Utils {

    /**
     * Makes the toolbar the activity's action bar: home-as-up on or off, the title shown or not (the
     * screens set the toolbar's title themselves), and the up icon.
     */
    public static void setupToolbar(AppCompatActivity activity, Toolbar toolbar, boolean homeAsUp, boolean showTitle,
                                    int upIconRes) {
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setDisplayShowTitleEnabled(showTitle);
        actionBar.setHomeAsUpIndicator(upIconRes);
    }

    /** Shows cal in textView with the date pattern held by the string resource patternRes. */
    public static void formatDate(Context context, int patternRes, Calendar cal, TextView textView) {
        textView.setText(DateFormat.format(context.getString(patternRes), cal));
    }
}
