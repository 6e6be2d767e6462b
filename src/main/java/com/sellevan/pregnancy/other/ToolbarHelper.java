package com.sellevan.pregnancy.other;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public final class ToolbarHelper {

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
}
