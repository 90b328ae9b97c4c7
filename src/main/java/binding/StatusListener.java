package binding;

/**
 * Progress of a local device task: 0 connecting, 1 and 2 working, 3 done, 4 failed.
 */
public interface StatusListener {
    void onStatus(int status, String text);
}
