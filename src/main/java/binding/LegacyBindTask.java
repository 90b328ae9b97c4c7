package binding;

import android.content.Context;

/**
 * Below Android Q: joins the device's access point, then binds it to the user (DeviceInfoFetcher).
 */
public class LegacyBindTask extends AccessPointTask {
    private final String sessionToken;

    public LegacyBindTask(Context context, String udid, String sessionToken) {
        super(context, udid);
        this.sessionToken = sessionToken;
    }

    @Override
    protected void onJoined(String host) {
        new DeviceInfoFetcher(sessionToken).fetch(host, this::finish);
    }
}
