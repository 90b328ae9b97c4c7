// Stand-in for ESP-Touch's IEsptouchTask (not served by Maven Central): only the members this app calls.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    interface IEsptouchListener {
        void onEsptouchResultAdded(IEsptouchResult result);
    }

    void setPackageBroadcast(boolean broadcast);

    void setEsptouchListener(IEsptouchListener listener);

    /** Blocks until expectTaskResultCount devices answered (<= 0: until the timeout); never returns an empty list. */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);
}
