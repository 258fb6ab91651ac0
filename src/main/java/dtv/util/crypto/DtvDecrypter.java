package dtv.util.crypto;

import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts text encrypted with a named key set. The text is the Base64 form of a 12-byte IV
 * followed by the AES/GCM cipher text; the AES key of a key set is read, Base64 encoded, from the
 * system property "dtv.crypto.&lt;key set&gt;.key".
 */
public final class DtvDecrypter {

    private static final int IV_LENGTH = 12;

    private final String keySetName_;

    private DtvDecrypter(String argKeySetName) {
        keySetName_ = argKeySetName;
    }

    /**
     * Gets the decrypter of a key set.
     *
     * @param argKeySetName the name of the key set, such as "config"
     * @return the decrypter
     */
    public static DtvDecrypter getInstance(String argKeySetName) {
        return new DtvDecrypter(argKeySetName);
    }

    /**
     * Decrypts text encrypted with this key set.
     *
     * @param argCipherText the encrypted text
     * @return the clear bytes
     * @throws GeneralSecurityException if the key set has no key or the text is not its cipher text
     * @throws IllegalArgumentException if the text is not Base64
     */
    public byte[] decryptToBytes(String argCipherText) throws GeneralSecurityException {
        // The key is read on every call, so a changed property takes effect on the next call.
        String key = System.getProperty("dtv.crypto." + keySetName_ + ".key");
        if (key == null) {
            throw new GeneralSecurityException("no key for key set [" + keySetName_ + "]");
        }
        byte[] data = Base64.getDecoder().decode(argCipherText);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Bytes 0 to 11 are the IV, and the rest is cipher text with the 128-bit tag last. For
        // example, 5 clear bytes make 12 + 5 + 16 = 33 bytes.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
            new GCMParameterSpec(128, data, 0, IV_LENGTH));
        // A wrong key or altered text fails the tag check and throws.
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
