/*
 * Static helpers used by Kegel: toolbar set-up, text builders, "number + unit" texts, the date
 * label and row inflation.
 */
package app.util.text.concat;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

    /** A builder that starts with the number n. */
    public static StringBuilder begin(int n) {
        return new StringBuilder().append(n);
    }

    /** A builder that starts with text. */
    public static StringBuilder begin(String text) {
        return new StringBuilder(text);
    }

    /** The builder's text followed by the string resource res, e.g. "30" + getString(R.string.min). */
    public static String formatResource(Context context, int res, StringBuilder builder) {
        return builder.append(context.getString(res)).toString();
    }

    /** Shows cal in textView with the date pattern held by the string resource patternRes. */
    public static void formatDate(Context context, int patternRes, Calendar cal, TextView textView) {
        textView.setText(DateFormat.format(context.getString(patternRes), cal));
    }

    /** Inflates layoutRes with the context of view into parent. */
    public static View inflate(ViewGroup view, int layoutRes, ViewGroup parent, boolean attachToRoot) {
        return LayoutInflater.from(view.getContext()).inflate(layoutRes, parent, attachToRoot);
    }
}
