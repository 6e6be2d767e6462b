/*
 * Stand-in for the esafirm image picker (com.esafirm.imagepicker): picking goes through the
 * system's pick intent (ACTION_GET_CONTENT, image/*, several images in multi mode) started for
 * result, and getImages reads that result back as Images with file paths (a content Uri is copied
 * to a file in the cache), at most the limit set. Titles, folders and camera options are kept only.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class ImagePicker {
    private static Context context;
    private static int lastLimit = Integer.MAX_VALUE;

    boolean folderMode, showCamera, multi = true;
    String folderTitle, imageTitle, imageDirectory;
    int limit = Integer.MAX_VALUE;
    ArrayList<Image> origin = new ArrayList<>();

    public ImagePicker folderMode(boolean folderMode) {
        this.folderMode = folderMode;
        return this;
    }

    public ImagePicker folderTitle(String folderTitle) {
        this.folderTitle = folderTitle;
        return this;
    }

    public ImagePicker imageTitle(String imageTitle) {
        this.imageTitle = imageTitle;
        return this;
    }

    public ImagePicker single() {
        multi = false;
        return this;
    }

    public ImagePicker multi() {
        multi = true;
        return this;
    }

    public ImagePicker limit(int limit) {
        this.limit = limit;
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    public ImagePicker imageDirectory(String imageDirectory) {
        this.imageDirectory = imageDirectory;
        return this;
    }

    public ImagePicker origin(ArrayList<Image> images) {
        origin = images;
        return this;
    }

    public abstract void start(int requestCode);

    Intent getIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
    }

    /** The images the pick intent answered with, at most the limit of the last start. */
    public static List<Image> getImages(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data == null ? null : data.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        else if (data != null && data.getData() != null) uris.add(data.getData());
        ArrayList<Image> images = new ArrayList<>();
        for (Uri uri : uris) {
            String path = "file".equals(uri.getScheme()) ? uri.getPath() : copy(uri);
            if (path != null && images.size() < lastLimit) images.add(new Image(path));
        }
        return images;
    }

    private static String copy(Uri uri) {
        if (context == null) return null;
        File file = new File(context.getCacheDir(), "picked_" + System.nanoTime() + ".jpeg");
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return file.getPath();
        } catch (Exception e) {
            return null;
        }
    }

    public static class ImagePickerWithActivity extends ImagePicker {
        private final Activity activity;

        public ImagePickerWithActivity(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void start(int requestCode) {
            context = activity.getApplicationContext();
            lastLimit = multi ? limit : 1;
            activity.startActivityForResult(getIntent(), requestCode);
        }
    }
}
