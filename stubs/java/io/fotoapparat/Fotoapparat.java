/*
 * Stand-in for Fotoapparat (the camera library; not served, and the camera is a device): a plain
 * camera that "sees" a grey frame. takePicture() hands that frame on as a JPEG photo of the size
 * the photoSize selector picks; start() and stop() only log.
 */
package io.fotoapparat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.Size;
import io.fotoapparat.photo.Photo;
import io.fotoapparat.result.PhotoResult;

import java.io.ByteArrayOutputStream;

public class Fotoapparat {

    private final Size photoSize;
    private final Logger logger;

    Fotoapparat(Size photoSize, Logger logger) {
        this.photoSize = photoSize;
        this.logger = logger;
    }

    public static FotoapparatBuilder with(Context context) {
        return new FotoapparatBuilder();
    }

    public void start() {
        logger.log("start");
    }

    public void stop() {
        logger.log("stop");
    }

    public PhotoResult takePicture() {
        logger.log("takePicture " + photoSize.width + "x" + photoSize.height);
        Bitmap frame = Bitmap.createBitmap(photoSize.width, photoSize.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        frame.recycle();
        return new PhotoResult(new Photo(jpeg.toByteArray()));
    }
}
