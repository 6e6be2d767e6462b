/*
 * Stand-in for the image picker's own screen (not served): opens the system's pick intent for
 * images, copies each picked image (at most the limit) into the cache folder, and returns their
 * paths to the caller of ImagePicker.start().
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends Activity {

    static final String EXTRA_MULTI = "multi";
    static final String EXTRA_LIMIT = "limit";
    static final String EXTRA_PATHS = "paths";
    private static final int RC_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getBooleanExtra(EXTRA_MULTI, false));
            startActivityForResult(pick, RC_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        int limit = getIntent().getIntExtra(EXTRA_LIMIT, Integer.MAX_VALUE);
        ArrayList<String> paths = new ArrayList<>();
        // Unlike the library's own gallery, which stops the selection at the limit, the system
        // picker here may return more images; the loop keeps successful copies until it has
        // collected limit paths, and a copy that fails does not count.
        for (int i = 0; i < uris.size() && paths.size() < limit; i++) {
            File copy = new File(getCacheDir(), "picked_" + i);
            try (InputStream in = getContentResolver().openInputStream(uris.get(i));
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                paths.add(copy.getPath());
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_PATHS, paths));
        finish();
    }
}
