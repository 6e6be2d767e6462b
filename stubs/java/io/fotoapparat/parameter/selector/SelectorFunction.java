/*
 * Stand-in for Fotoapparat's SelectorFunction (not served): picks one of the camera's options,
 * or null when none fits.
 */
package io.fotoapparat.parameter.selector;

import java.util.Collection;

public interface SelectorFunction<T> {
    T select(Collection<T> items);
}
