// Stand-in for ESP-Touch's IEsptouchResult (obfuscated as r2.d_2; not served by Maven Central): only the members this app calls.
package r2;

import java.net.InetAddress;

public class d_2 {
    private final boolean suc;
    private final boolean cancelled;
    private final String bssid;
    private final InetAddress inetAddress;

    d_2(boolean suc, boolean cancelled, String bssid, InetAddress inetAddress) {
        this.suc = suc;
        this.cancelled = cancelled;
        this.bssid = bssid;
        this.inetAddress = inetAddress;
    }

    public boolean isSuc() {
        return suc;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** The device's MAC: 12 lower-case hex digits, no colons. */
    public String getBssid() {
        return bssid;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }
}
