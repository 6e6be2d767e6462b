/*
 * Static helpers used by Contrataction: toolbar set-up and "number + unit" texts.
 */
package common.support.util.helpers;

import android.content.Context;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
    public static StringBuilder builderOf(int n) {
        return new StringBuilder().append(n);
    }

    /** The builder's text followed by the string resource res, e.g. "30" + getString(R.string.min). */
    public static String appendString(Context context, int res, StringBuilder builder) {
        return builder.append(context.getString(res)).toString();
    }
}
