/*
 * Stand-in for Fotoapparat's LogcatLogger (not served): logs to logcat.
 */
package io.fotoapparat.log;

import android.util.Log;

public class LogcatLogger implements Logger {

    @Override
    public void log(String message) {
        Log.d("Fotoapparat", message);
    }
}
