// Stand-in for MPAndroidChart's BarEntry (not served by Maven Central): only the members this app calls.
package chartdata;

public class BarPoint {
    private final float x;
    private final float y;

    public BarPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
