package dtv.util.net;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * SSL helpers.
 */
public final class SslUtils {

    private SslUtils() {
    }

    /**
     * Makes a factory of server sockets that authenticate with one key of a key store file.
     *
     * @param argKeyStore the path of the key store file
     * @param argPassword the password of the key store and of the key
     * @param argKeyAlias the alias of the key to serve with
     * @return the factory
     * @throws IOException if the key store cannot be read
     * @throws GeneralSecurityException if the key store has no such key or it cannot be used
     */
    public static SSLServerSocketFactory getSSLServerSocketFactory(String argKeyStore,
        char[] argPassword, String argKeyAlias) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(argKeyStore)) {
            // The same password opens the store and, below, the key and the new store.
            store.load(in, argPassword);
        }
        // This is checked first, so a missing alias or a certificate-only entry gives a clear
        // error.
        if (!store.isKeyEntry(argKeyAlias)) {
            throw new KeyStoreException("no key [" + argKeyAlias + "] in [" + argKeyStore + "]");
        }
        // Only the chosen key is handed to the key manager, so it is the one served.
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null makes an empty in-memory store. setKeyEntry throws KeyStoreException
        // on a store that was never loaded.
        keys.load(null, null);
        keys.setKeyEntry(argKeyAlias, store.getKey(argKeyAlias, argPassword), argPassword,
            store.getCertificateChain(argKeyAlias));
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, argPassword);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the platform defaults. Only the server
        // key is set.
        context.init(factory.getKeyManagers(), null, null);
        return context.getServerSocketFactory();
    }
}
