package dtv.util.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network helpers.
 */
public final class InetUtils {

    private InetUtils() {
    }

    /**
     * Gets the name of this host.
     *
     * @return the host name
     * @throws UnknownHostException if the host name cannot be resolved
     */
    public static String getLocalHostName() throws UnknownHostException {
        // The local host is resolved on each call, and the result is not cached here.
        return InetAddress.getLocalHost().getHostName();
    }
}
