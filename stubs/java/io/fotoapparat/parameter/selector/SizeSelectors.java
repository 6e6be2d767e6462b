/*
 * Stand-in for Fotoapparat's SizeSelectors (not served): the size with the most pixels.
 */
package io.fotoapparat.parameter.selector;

import io.fotoapparat.parameter.Size;

import java.util.Collection;

public class SizeSelectors {

    public static SelectorFunction<Size> biggestSize() {
        return new SelectorFunction<Size>() {
            @Override public Size select(Collection<Size> items) {
                Size biggest = null;
                for (Size size : items) {
                    if (biggest == null || (long) size.width * size.height > (long) biggest.width * biggest.height) {
                        biggest = size;
                    }
                }
                return biggest;
            }
        };
    }
}
