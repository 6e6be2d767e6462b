/*
 * Refreshes every home-screen widget of this provider by passing all of its widget ids to
 * UpdateWidgetService. updateWidget lets other code trigger the same refresh outside the system's
 * onUpdate callback.
 */
package com.sellevan.pregnancy;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyWidgetProvider extends AppWidgetProvider {
    public final static String LOG = "widget.com.com";
 
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager) {
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));
        final Intent updateIntent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(updateIntent);
    }
 
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.w(LOG, "onUpdate method called");
        // The ids passed in are replaced by all current ids for this provider, so every instance
        // is refreshed together.
        int[] allWidgetIds =  appWidgetManager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));

        Intent updateIntent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);

        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        context.startService(updateIntent);

    }
}
