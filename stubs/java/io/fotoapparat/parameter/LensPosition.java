/*
 * Stand-in for Fotoapparat's LensPosition (not served): the values the app names.
 */
package io.fotoapparat.parameter;

public enum LensPosition {
    BACK
}
