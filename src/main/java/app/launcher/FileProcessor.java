/*
 * Declares a single-method callback that handles one File and may throw I/O or reflective-lookup
 * exceptions.
 */
package app.launcher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public interface FileProcessor {
    void process(File file) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;
}
