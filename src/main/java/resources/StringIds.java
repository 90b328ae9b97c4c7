/*
 * Holds one fixed integer id, assigned once in a static initializer.
 */
package resources;

public final class StringIds {
    public static final int idFanSpeed;

    static {
        idFanSpeed = 2131755010;
    }


}
