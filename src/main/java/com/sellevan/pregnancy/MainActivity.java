package com.sellevan.pregnancy;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sellevan.pregnancy.more.Music;

/**
 * The launcher: a toolbar set as the action bar over the fragment container R.id.container, and
 * the bottom navigation among the sections More (today), Pin (news) and Forum, each of which sets
 * the title. A push (action "post") opens the forum's notification log, the music notification
 * (Constants.ACTION.MAIN_ACTION) the music screen; other starts show today. width is the screen
 * width in pixels, height the calendar grid's height that CalendarView measures.
 */
public class MainActivity extends AppCompatActivity {
    public static int width;
    public static int height;

    public Toolbar toolbar;
    public BottomNavigationView navigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Fresco.hasBeenInitialized())
            Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(com.facebook.imagepipeline.core.MemoryChunkType.BUFFER_MEMORY).experiment().setNativeCodeDisabled(true).build(), null, false);
        width = getResources().getDisplayMetrics().widthPixels;
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                show(item.getItemId());
                return true;
            }
        });
        navigation.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(@NonNull MenuItem item) {
                Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
                if (shown instanceof Pin) ((Pin) shown).scrollTop();
            }
        });

        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            if ("post".equals(action)) {
                navigation.setSelectedItemId(R.id.forum);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new LogNotifi()).addToBackStack(null).commit();
            } else {
                show(R.id.today);
                if (Constants.ACTION.MAIN_ACTION.equals(action)) startActivity(new Intent(this, Music.class));
            }
        }
    }

    /** Shows the section of a navigation item, dropping what was opened on top of the last one. */
    public void show(int item) {
        Fragment section = item == R.id.news ? new Pin() : item == R.id.forum ? new Forum() : new More();
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, section).commit();
    }
}
