/*
 * Stand-in for Fotoapparat's Logger (not served): where the camera writes what it does.
 */
package io.fotoapparat.log;

public interface Logger {
    void log(String message);
}
