/*
 * Stand-in for Fotoapparat's Photo (not served): the taken picture as JPEG bytes.
 */
package io.fotoapparat.photo;

public class Photo {
    public final byte[] encodedImage;

    public Photo(byte[] encodedImage) {
        this.encodedImage = encodedImage;
    }
}
