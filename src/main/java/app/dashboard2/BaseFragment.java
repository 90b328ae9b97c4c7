package app.dashboard2;

import androidx.fragment.app.Fragment;

/**
 * A tab of the user dashboard; the dashboard passes device events to the one on screen.
 */
public class BaseFragment extends Fragment {

    /** True while the fragment is not attached, so it has no views to update. */
    public boolean isInactive() {
        return !isAdded();
    }

    public void onDeviceOnline(String udid) {
    }

    public void onDeviceOffline(String udid) {
    }

    /** The device's (or group's) state changed. */
    public void refreshDevice(String udid) {
    }
}
