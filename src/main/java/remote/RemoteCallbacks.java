package remote;

/**
 * Implemented by the activity hosting an IR remote fragment.
 */
public interface RemoteCallbacks {
    void onBackPressed();

    String getRemoteTitle();

    /** A long press on a key; source is the fragment's context or the keypad's callbacks. */
    void onLongPress(Object source);
}
