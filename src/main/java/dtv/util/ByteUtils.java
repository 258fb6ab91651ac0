package dtv.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Byte array helpers.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Splits a byte array at every separator, keeping empty parts, like
     * {@link StringUtils#split(String, char)}.
     *
     * @param argBytes the bytes to split
     * @param argSeparator the separator
     * @return the parts in order
     */
    public static byte[][] split(byte[] argBytes, byte argSeparator) {
        List<byte[]> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < argBytes.length; i++) {
            if (argBytes[i] == argSeparator) {
                parts.add(Arrays.copyOfRange(argBytes, start, i));
                start = i + 1;
            }
        }
        // The last part is always added, so n separators give n+1 parts: {1,0,2,0} split at 0
        // gives {1}, {2}, {}. An empty array gives one empty part.
        parts.add(Arrays.copyOfRange(argBytes, start, argBytes.length));
        return parts.toArray(new byte[0][]);
    }
}
