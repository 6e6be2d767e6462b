/*
 * Stand-in for Fotoapparat's FileLogger (not served): appends each message as a line to a file.
 */
package io.fotoapparat.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogger implements Logger {

    private final File file;

    public FileLogger(File file) {
        this.file = file;
    }

    @Override
    public void log(String message) {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(message + "\n");
        } catch (IOException ignored) {
        }
    }
}
