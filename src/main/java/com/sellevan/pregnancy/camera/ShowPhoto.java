/*
 * Shows the saved bump photo of the week in the "week" extra (IamPregnant/Bumpie/<week>.jpeg),
 * under a toolbar titled with that week whose back arrow closes the screen.
 */
package com.sellevan.pregnancy.camera;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sellevan.pregnancy.R;

import java.io.File;

public class ShowPhoto extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_photo);
        int week = getIntent().getExtras().getInt("week");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setTitle(getString(R.string.photo_week, week));

        // A week's file is replaced when its photo is saved again, so the cached picture is dropped.
        Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/IamPregnant/Bumpie/" + week + ".jpeg"));
        Fresco.getImagePipeline().evictFromCache(uri);
        ((SimpleDraweeView) findViewById(R.id.photo)).setImageURI(uri);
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
