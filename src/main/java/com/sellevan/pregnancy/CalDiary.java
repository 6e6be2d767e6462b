/*
 * Calendar and diary, the screen More's first row opens (no extras): the month calendar
 * (CalendarView) and the diary list (Explore) share one container, switched by the bottom
 * navigation, the calendar first. The fragments write their titles into toolbar.
 */
package com.sellevan.pregnancy;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Calendar;

public class CalDiary extends AppCompatActivity {

    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cal_diary);
        toolbar = findViewById(R.id.toolbar);
        // A toolbar that has a title of its own when it becomes the action bar keeps the titles the
        // fragments write into it; otherwise the activity's title replaces them after onStart.
        toolbar.setTitle(getTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Fragment fragment;
                        if (item.getItemId() == R.id.nav_diary) {
                            fragment = new Explore();
                        } else {
                            Calendar now = Calendar.getInstance();
                            fragment = CalendarView.newInstance(now, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                        }
                        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                        return true;
                    }
                });
        if (savedInstanceState == null)
            bottomNavigationView.setSelectedItemId(R.id.nav_calendar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
