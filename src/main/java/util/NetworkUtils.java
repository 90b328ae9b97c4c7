package util;

/**
 * Network helpers.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** A DhcpInfo address (little-endian int) as the 4 bytes of the IPv4 address. */
    public static byte[] ipToBytes(int ip) {
        return new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
    }
}
