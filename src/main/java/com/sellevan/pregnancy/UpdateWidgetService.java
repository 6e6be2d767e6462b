/*
 * Started by MyWidgetProvider with EXTRA_APPWIDGET_IDS: puts the pregnancy progress the home screen
 * shows (week and day, days left, the 40-week bar, counted from SETT's DATE_MENSTR to today or to
 * the birth date) into each widget, with a tap that opens the app, then stops.
 */
package com.sellevan.pregnancy;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class UpdateWidgetService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.week, "-");
        views.setTextViewText(R.id.days_left, "");
        views.setProgressBar(R.id.progress, 40, 0, false);

        Cursor c = new DB(this).getReadableDatabase().query("SETT", null, null, null, null, null, null);
        if (c.moveToFirst()) {
            String menstr = c.getString(c.getColumnIndex("DATE_MENSTR"));
            String end = c.getString(c.getColumnIndex("DATE_END"));
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date to = end != null && !end.equals("") ? dateFormat.parse(end) : dateFormat.parse(dateFormat.format(new Date()));
                // Rounded, not truncated, so a day shortened by a daylight-saving change still counts.
                long days = Math.round((double) (to.getTime() - dateFormat.parse(menstr).getTime()) / TimeUnit.DAYS.toMillis(1));
                int weeks = (int) days / 7;
                String[] str_weeks = getResources().getStringArray(R.array.weeks);
                String[] str_days = getResources().getStringArray(R.array.days);
                views.setTextViewText(R.id.week, days < 0 ? "-" : days < 296 ? str_weeks[weeks] + " + " + str_days[(int) (days % 7)] : str_weeks[42]);
                if (end == null || end.equals(""))
                    views.setTextViewText(R.id.days_left, Math.max(0, 280 - days) + " " + getString(R.string.days_left));
                views.setProgressBar(R.id.progress, 40, days < 0 ? 0 : Math.min(40, weeks), false);
            } catch (Exception e) {
                // No dates yet: the widget keeps its dashes until PDR sets them.
            }
        }
        c.close();

        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));
        int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        if (ids != null) {
            for (int id : ids) manager.updateAppWidget(id, views);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
