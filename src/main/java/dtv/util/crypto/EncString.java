package dtv.util.crypto;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A secret, such as a password, kept masked in memory: its UTF-8 bytes are stored XORed with a
 * random pad of their own, so the clear text is only formed when it is asked for. Two EncStrings
 * are equal when their secrets are.
 */
public final class EncString {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] pad_;
    private final byte[] masked_;

    private EncString(byte[] argClear) {
        pad_ = new byte[argClear.length];
        // Each instance draws its own pad, as long as the secret, so the same secret is stored
        // differently each time.
        RANDOM.nextBytes(pad_);
        masked_ = xor(argClear, pad_);
    }

    /**
     * Gets an empty secret.
     *
     * @return the empty secret
     */
    public static EncString blank() {
        return new EncString(new byte[0]);
    }

    /**
     * Gets the clear text of a secret.
     *
     * @param argValue the secret
     * @return its clear text
     */
    public static String getSensitiveData(EncString argValue) {
        return new String(xor(argValue.masked_, argValue.pad_), StandardCharsets.UTF_8);
    }

    /**
     * Masks the UTF-8 bytes of a secret.
     *
     * @param argBytes the clear bytes, which are not kept
     * @return the secret
     */
    public static EncString valueOf(byte[] argBytes) {
        return new EncString(argBytes);
    }

    /**
     * Masks the characters of a secret.
     *
     * @param argChars the clear characters, which are not kept
     * @return the secret
     */
    public static EncString valueOf(char[] argChars) {
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(argChars));
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        EncString value = new EncString(bytes);
        // This wipes the one clear copy made here. The caller's chars are left as they are.
        Arrays.fill(bytes, (byte) 0);
        return value;
    }

    private static byte[] xor(byte[] argBytes, byte[] argPad) {
        byte[] result = new byte[argBytes.length];
        for (int i = 0; i < argBytes.length; i++) {
            result[i] = (byte) (argBytes[i] ^ argPad[i]);
        }
        return result;
    }

    /**
     * Compares the secrets, in a time that does not depend on where they differ.
     */
    @Override
    public boolean equals(Object argOther) {
        // Pads differ between instances, so masked bytes alone cannot be compared and both sides
        // are unmasked first. Secrets of different lengths are unequal.
        return (argOther instanceof EncString) && MessageDigest.isEqual(xor(masked_, pad_),
            xor(((EncString) argOther).masked_, ((EncString) argOther).pad_));
    }

    @Override
    public int hashCode() {
        // Equal secrets have equal lengths, so hashing on the length agrees with equals. Every
        // secret of one length shares a bucket.
        return masked_.length;
    }
}
