/*
 * Static helpers used by HospitalBag, MoreKicks and MoreKegel: toolbar set-up, text builders,
 * "number + unit" texts and row inflation.
 */
package common.shared.util.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

    /** A builder that starts with text. */
    public static StringBuilder startWith(String text) {
        return new StringBuilder(text);
    }

    /** A builder that starts with the number n. */
    public static StringBuilder startWithInt(int n) {
        return new StringBuilder().append(n);
    }

    /** The builder's text followed by the string resource res, e.g. "30" + getString(R.string.min). */
    public static String appendResource(Context context, int res, StringBuilder builder) {
        return builder.append(context.getString(res)).toString();
    }

    /** Inflates layoutRes with the context of view into parent. */
    public static View inflate(ViewGroup view, int layoutRes, ViewGroup parent, boolean attachToRoot) {
        return LayoutInflater.from(view.getContext()).inflate(layoutRes, parent, attachToRoot);
    }
}
