package dtv.util;

/**
 * Base64 helpers.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Decodes Base64 text.
     *
     * @param argText the Base64 text
     * @return the decoded bytes
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static byte[] base64ToByteArray(String argText) {
        // This is the basic alphabet with no line breaks; other text throws
        // IllegalArgumentException.
        return java.util.Base64.getDecoder().decode(argText);
    }
}
