/*
 * Static helpers used by AddPressure and AddSymp: toolbar set-up, the "id=<extra>" selection
 * builder and the date label.
 */
package outline.support.common.helpers;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

public final class StringConcat {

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

    /** A builder that starts with text. */
    public static StringBuilder startBuilder(String text) {
        return new StringBuilder(text);
    }

    /** The builder's text followed by the int extra key, e.g. "id=" + 42 gives "id=42". */
    public static String appendInt(Bundle bundle, String key, StringBuilder builder) {
        return builder.append(bundle.getInt(key)).toString();
    }

    /** Shows cal in textView with the date pattern held by the string resource patternRes. */
    public static void formatDate(Context context, int patternRes, Calendar cal, TextView textView) {
        textView.setText(DateFormat.format(context.getString(patternRes), cal));
    }
}
