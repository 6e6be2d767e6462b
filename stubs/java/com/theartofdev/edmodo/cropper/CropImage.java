/*
 * Stand-in for the Android-Image-Cropper library's CropImage (com.theartofdev.edmodo.cropper): the
 * builder starts CropImageActivity for result (request code 203) with the source image Uri and the
 * options; the activity really crops and answers an ActivityResult under CROP_IMAGE_EXTRA_RESULT.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * In this stub the options reach CropImageActivity as a Bundle of plain keys, while the library
 * keeps them in a CropImageOptions object that it validates before starting the activity.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    public static final String CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : (ActivityResult) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT);
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private final Bundle options = new Bundle();

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        /**
         * Only stores the two numbers; the library's setAspectRatio also turns on a fixed ratio,
         * and its validation rejects values of zero or less, which the activity here just ignores.
         */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            options.putInt("aspectX", aspectRatioX);
            options.putInt("aspectY", aspectRatioY);
            return this;
        }

        public ActivityBuilder setRequestedSize(int reqWidth, int reqHeight) {
            options.putInt("reqWidth", reqWidth);
            options.putInt("reqHeight", reqHeight);
            return this;
        }

        public ActivityBuilder setOutputUri(Uri outputUri) {
            options.putParcelable("output", outputUri);
            return this;
        }

        public Intent getIntent(Context context) {
            return new Intent(context, CropImageActivity.class)
                    .putExtra(CROP_IMAGE_EXTRA_SOURCE, source).putExtra(CROP_IMAGE_EXTRA_OPTIONS, options);
        }

        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /** What the crop gave: the cropped image's Uri and the rectangle taken, or the error. */
    public static final class ActivityResult implements Parcelable {
        private final Uri originalUri, uri;
        private final Exception error;
        private final Rect cropRect;

        ActivityResult(Uri originalUri, Uri uri, Exception error, Rect cropRect) {
            this.originalUri = originalUri;
            this.uri = uri;
            this.error = error;
            this.cropRect = cropRect;
        }

        public boolean isSuccessful() {
            return error == null;
        }

        public Uri getOriginalUri() {
            return originalUri;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public Rect getCropRect() {
            return cropRect;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeParcelable(originalUri, flags);
            out.writeParcelable(uri, flags);
            out.writeSerializable(error);
            out.writeParcelable(cropRect, flags);
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                ClassLoader loader = ActivityResult.class.getClassLoader();
                return new ActivityResult((Uri) in.readParcelable(loader), (Uri) in.readParcelable(loader),
                        (Exception) in.readSerializable(), (Rect) in.readParcelable(loader));
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };
    }
}
