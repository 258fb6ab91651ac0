package dtv.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class FileUtils {

    /**
     * Only static helpers, so the private constructor keeps the class from being instantiated.
     */
    private FileUtils() {
    }

    /**
     * Reads a whole file.
     *
     * @param argFile the file
     * @return its bytes
     * @throws IOException if the file cannot be read
     */
    public static byte[] loadFileBytes(File argFile) throws IOException {
        return Files.readAllBytes(argFile.toPath());
    }
}
