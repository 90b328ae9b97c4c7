package directmode;

import android.content.Context;

import binding.AccessPointTask;

/**
 * Below Android Q: joins the device's access point, then resets the device (LocalResetClient).
 */
public class LegacyResetTask extends AccessPointTask {

    public LegacyResetTask(Context context, String udid) {
        super(context, udid);
    }

    @Override
    protected void onJoined(String host) {
        new LocalResetClient(thing).sendReset(host, this::finish);
    }
}
