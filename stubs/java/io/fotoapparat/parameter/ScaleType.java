/*
 * Stand-in for Fotoapparat's ScaleType (not served): the values the app names.
 */
package io.fotoapparat.parameter;

public enum ScaleType {
    CENTER_CROP
}
