/*
 * Stand-in for Fotoapparat's PhotoResult (not served): the photo just taken; saveToFile writes
 * its JPEG to the file it is given before anything is handed on.
 */
package io.fotoapparat.result;

import io.fotoapparat.photo.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoResult {

    private final Photo photo;

    public PhotoResult(Photo photo) {
        this.photo = photo;
    }

    public PendingResult<Void> saveToFile(File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo.encodedImage);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new PendingResult<>(null);
    }

    public PendingResult<Photo> toPendingResult() {
        return new PendingResult<>(photo);
    }
}
