package com.sellevan.pregnancy;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

/**
 * The launcher: a toolbar set as the action bar over the fragment container R.id.container that
 * the sections replace. width is the screen width in pixels, height the calendar grid's height
 * that CalendarView measures.
 */
public class MainActivity extends AppCompatActivity {
    public static int width;
    public static int height;

    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Fresco.hasBeenInitialized())
            Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(com.facebook.imagepipeline.core.MemoryChunkType.BUFFER_MEMORY).experiment().setNativeCodeDisabled(true).build(), null, false);
        width = getResources().getDisplayMetrics().widthPixels;
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
