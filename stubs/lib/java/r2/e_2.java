// Stand-in for ESP-Touch's IEsptouchTask (obfuscated as r2.e_2; not served by Maven Central): only the members this app calls.
package r2;

import java.util.List;

public interface e_2 {
    interface IEsptouchListener {
        void onEsptouchResultAdded(d_2 result);
    }

    void setPackageBroadcast(boolean broadcast);

    void setEsptouchListener(IEsptouchListener listener);

    /** Blocks until expectTaskResultCount devices answered (<= 0: until the timeout); never returns an empty list. */
    List<d_2> executeForResults(int expectTaskResultCount);
}
