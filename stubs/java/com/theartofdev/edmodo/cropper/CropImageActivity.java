/*
 * Stand-in for the Android-Image-Cropper library's crop screen: it takes the largest centred
 * rectangle of the asked aspect ratio from the source image, scales it down to fit the requested
 * size, writes it as JPEG to the output Uri (or a cache file) and answers RESULT_OK with the
 * CropImage.ActivityResult; on failure it answers CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops at once in onCreate with no screen or user input, always taking the centred rectangle,
 * unlike the library's activity, where the user moves the crop window and confirms.
 */
public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Bundle options = getIntent().getBundleExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        if (options == null) options = new Bundle();
        Intent data = new Intent();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = getContentResolver().openInputStream(source)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            }
            Bitmap image = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
            if (image == null) throw new IOException("cannot decode " + source);
            int w = image.getWidth(), h = image.getHeight(), ax = options.getInt("aspectX"), ay = options.getInt("aspectY");
            int cw = w, ch = h;
            if (ax > 0 && ay > 0) {
                if ((long) w * ay > (long) h * ax) cw = Math.max(1, h * ax / ay);
                else ch = Math.max(1, w * ay / ax);
            }
            Rect rect = new Rect((w - cw) / 2, (h - ch) / 2, (w - cw) / 2 + cw, (h - ch) / 2 + ch);
            Bitmap cropped = Bitmap.createBitmap(image, rect.left, rect.top, cw, ch);
            int rw = options.getInt("reqWidth"), rh = options.getInt("reqHeight");
            if (rw > 0 && rh > 0 && (cw > rw || ch > rh)) {
                float scale = Math.min(rw / (float) cw, rh / (float) ch);
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cw * scale)), Math.max(1, Math.round(ch * scale)), true);
            }
            Uri output = options.getParcelable("output");
            if (output == null) output = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
            try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            data.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(source, output, null, rect));
            setResult(RESULT_OK, data);
        } catch (Exception e) {
            data.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(source, null, e, null));
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        }
        finish();
    }
}
