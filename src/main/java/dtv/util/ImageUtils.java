package dtv.util;

/**
 * Image helpers.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Reads the format of an image from the signature at the start of its bytes: PNG, GIF, JPEG, BMP
     * or ICO.
     *
     * @param argBytes the image bytes
     * @return what was read of the image
     * @throws IllegalArgumentException if the bytes are none of those formats
     */
    public static ImageInfo getImageInfo(byte[] argBytes) {
        // Signatures are tried in this order and the first match wins. Empty or short input
        // matches none and ends in the exception below.
        if (startsWith(argBytes, 0x89, 'P', 'N', 'G')) {
            return new ImageInfo("image/png");
        } else if (startsWith(argBytes, 'G', 'I', 'F', '8')) {
            return new ImageInfo("image/gif");
        } else if (startsWith(argBytes, 0xFF, 0xD8, 0xFF)) {
            return new ImageInfo("image/jpeg");
        } else if (startsWith(argBytes, 'B', 'M')) {
            return new ImageInfo("image/bmp");
        } else if (startsWith(argBytes, 0, 0, 1, 0)) {
            return new ImageInfo("image/x-icon");
        }
        throw new IllegalArgumentException("not an image of a known format");
    }

    private static boolean startsWith(byte[] argBytes, int... argSignature) {
        // A signature longer than the input is no match, rather than an out-of-bounds read.
        if (argBytes.length < argSignature.length) {
            return false;
        }
        for (int i = 0; i < argSignature.length; i++) {
            // Bytes are signed in Java, so 0x89 reads as -119 unless it is masked to 0..255.
            if ((argBytes[i] & 0xFF) != argSignature[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * What is known of an image.
     */
    public static final class ImageInfo {
        private final String mimeType_;

        private ImageInfo(String argMimeType) {
            mimeType_ = argMimeType;
        }

        /**
         * Gets the MIME type of the image.
         *
         * @return the MIME type, such as "image/png"
         */
        public String getMimeType() {
            return mimeType_;
        }
    }
}
