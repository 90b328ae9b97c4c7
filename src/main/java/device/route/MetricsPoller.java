/*
 * Requests a device's state through the connection manager on the main thread. start polls at once
 * and then every periodMs, and stop removes the pending poll.
 */
package device.route;

import android.os.Handler;
import android.os.Looper;

import com.galvoza.IACEApp;

/**
 * Asks for a device's state every period while started.
 */
public class MetricsPoller {

    private static final int DEFAULT_PERIOD_MS = 30 * 1000;

    private final String udid;
    private final int periodMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            IACEApp.getInstance().getConnectionManager().requestState(udid);
            // Each run schedules the next one, so polling continues until stop removes it.
            handler.postDelayed(this, periodMs);
        }
    };

    public MetricsPoller(String udid, int periodMs) {
        this.udid = udid;
        this.periodMs = periodMs;
    }

    public MetricsPoller(String udid) {
        this(udid, DEFAULT_PERIOD_MS);
    }

    public void start() {
        // Dropping any pending poll first keeps repeated start calls from running two chains.
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    public void stop() {
        handler.removeCallbacks(poll);
    }
}
