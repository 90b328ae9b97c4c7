// Stand-in for ESP-Touch's IEsptouchResult (not served by Maven Central): only the members this app calls.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public class IEsptouchResult {
    private final boolean suc;
    private final boolean cancelled;
    private final String bssid;
    private final InetAddress inetAddress;

    IEsptouchResult(boolean suc, boolean cancelled, String bssid, InetAddress inetAddress) {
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
