/*
 * Stand-in for Fotoapparat's FocusMode (not served): the values the app names.
 */
package io.fotoapparat.parameter;

public enum FocusMode {
    CONTINUOUS_FOCUS, AUTO, FIXED
}
