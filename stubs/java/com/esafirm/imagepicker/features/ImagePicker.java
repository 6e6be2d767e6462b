/*
 * Stand-in for the image picker's ImagePicker (not served): start() opens ImagePickerActivity,
 * which goes through the system's pick intent; getImages() reads what came back. The options of
 * the library's own gallery screen (folders, titles, camera tile, preselection) have no use with
 * the system's picker and are only accepted.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

public abstract class ImagePicker {

    boolean multi = true;
    int limit = Integer.MAX_VALUE;

    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker folderTitle(String title) {
        return this;
    }

    public ImagePicker imageTitle(String title) {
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

    public ImagePicker showCamera(boolean show) {
        return this;
    }

    public ImagePicker imageDirectory(String directory) {
        return this;
    }

    public ImagePicker origin(ArrayList<Image> images) {
        return this;
    }

    public abstract void start(int requestCode);

    Intent getIntent(Activity activity) {
        return new Intent(activity, ImagePickerActivity.class)
                .putExtra(ImagePickerActivity.EXTRA_MULTI, multi)
                .putExtra(ImagePickerActivity.EXTRA_LIMIT, multi ? limit : 1);
    }

    public static List<Image> getImages(Intent data) {
        ArrayList<Image> images = new ArrayList<>();
        ArrayList<String> paths = data.getStringArrayListExtra(ImagePickerActivity.EXTRA_PATHS);
        if (paths != null) {
            for (String path : paths) {
                images.add(new Image(path));
            }
        }
        return images;
    }

    public static class ImagePickerWithActivity extends ImagePicker {

        private final Activity activity;

        public ImagePickerWithActivity(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void start(int requestCode) {
            activity.startActivityForResult(getIntent(activity), requestCode);
        }
    }
}
