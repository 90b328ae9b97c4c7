/*
 * Holds two fixed integer ids, assigned once in a static initializer.
 */
package resources;

public final class LayoutIds {
    public static final int layoutFragment;
    public static final int layoutItem;

    static {
        layoutFragment= 2131427330;
        layoutItem= 2131427352;
    }


}
