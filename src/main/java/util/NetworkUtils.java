package util;

import android.net.MacAddress;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiNetworkSpecifier;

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

    /** The Wi-Fi channel of a frequency in MHz (2.4 and 5 GHz bands); -1 when unknown. */
    public static int frequencyToChannel(int frequency) {
        if (frequency == 2484) {
            return 14;
        }
        if (frequency >= 2412 && frequency < 2484) {
            return (frequency - 2407) / 5;
        }
        if (frequency >= 5000 && frequency <= 5900) {
            return (frequency - 5000) / 5;
        }
        return -1;
    }

    /**
     * A request (API 29+) for the device's own Wi-Fi: its SSID, its BSSID (hardware id, 12 hex
     * digits with or without colons) and WPA2 password when given; it has no internet.
     */
    public static NetworkRequest createNetworkRequest(String ssid, String bssid, String password, boolean hidden) {
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid).setIsHiddenSsid(hidden);
        if (bssid != null && !bssid.isEmpty()) {
            specifier.setBssid(MacAddress.fromString(bssid.contains(":") ? bssid
                    : bssid.replaceAll("(..)(?!$)", "$1:")));
        }
        if (password != null && !password.isEmpty()) {
            specifier.setWpa2Passphrase(password);
        }
        return new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier.build())
                .build();
    }

    /** A request for the open network named ssid. */
    public static NetworkRequest buildWifiRequest(String ssid) {
        return createNetworkRequest(ssid, null, null, false);
    }

    /** A saved network (below API 29): security "WPA" uses the password, anything else none. */
    @SuppressWarnings("deprecation")
    public static WifiConfiguration createWifiConfiguration(String ssid, String password, String security, boolean hidden) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.hiddenSSID = hidden;
        if ("WPA".equals(security)) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }
}
