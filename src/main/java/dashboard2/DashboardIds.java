/*
 * Holds a single fixed integer id, assigned once in a static initializer.
 */
package dashboard2;

public final class DashboardIds {
    public static final int id;

    static {
        id = 2131230835;
    }


}
