/*
 * Shows the photo ScreenCamera has just taken (IamPregnant/temp.jpeg) for the week of the "week"
 * extra. Accepting opens AddPhoto with that week; retaking opens ScreenCamera with it again. Both
 * finish this screen, as ScreenCamera finished itself before.
 */
package com.sellevan.pregnancy.camera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sellevan.pregnancy.R;

import java.io.File;

public class ScreenCameraDone extends AppCompatActivity {

    public int week = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_done);
        week = getIntent().getExtras().getInt("week");

        // The temp file is rewritten by every shot, so the cached picture of it is dropped first.
        Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/IamPregnant/temp.jpeg"));
        Fresco.getImagePipeline().evictFromCache(uri);
        ((SimpleDraweeView) findViewById(R.id.photo)).setImageURI(uri);

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                open(AddPhoto.class);
            }
        });
        findViewById(R.id.retake).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                open(ScreenCamera.class);
            }
        });
    }

    private void open(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        Bundle bundle = new Bundle();
        bundle.putInt("week", week);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }
}
