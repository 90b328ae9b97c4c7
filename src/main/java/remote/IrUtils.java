/*
 * Maps remote mode numbers 0 to 2 to their display titles.
 */
package remote;

/**
 * Titles of the IR remote types.
 */
public final class IrUtils {
    private static final String[] MODE_TITLES = {"TV", "Set-top Box", "AC"};

    private IrUtils() {
    }

    /**
     * An out-of-range mode gives an empty title.
     */
    public static String getModeTitle(int mode) {
        return mode >= 0 && mode < MODE_TITLES.length ? MODE_TITLES[mode] : "";
    }
}
