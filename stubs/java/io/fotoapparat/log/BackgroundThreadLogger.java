/*
 * Stand-in for Fotoapparat's BackgroundThreadLogger (not served): hands each message to another
 * logger on one background thread.
 */
package io.fotoapparat.log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BackgroundThreadLogger implements Logger {

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private final Logger logger;

    public BackgroundThreadLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void log(final String message) {
        EXECUTOR.execute(new Runnable() {
            @Override public void run() {
                logger.log(message);
            }
        });
    }
}
