/*
 * Holds four fixed integer ids named for icons, each assigned once in a static initializer.
 */
package resources;

public final class AssetIds {
   public  static final int iconFilter;
   public  static final int iconFan;
   public  static final int iconPowerOn;
   public  static final int iconPowerOff;

    static {
        iconFilter= 2130837510;
        iconFan= 2130837511;
        iconPowerOn= 2130837533;
        iconPowerOff= 2130837534;
    }
}
