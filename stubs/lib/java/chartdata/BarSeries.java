// Stand-in for MPAndroidChart's BarDataSet (not served by Maven Central): only the members this app calls.
package chartdata;

import android.graphics.Color;

import java.util.List;

public class BarSeries {
    private final List<BarPoint> entries;
    private final String label;
    private int[] colors = {Color.rgb(140, 234, 255)};
    private String[] stackLabels;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 12f;

    public BarSeries(List<BarPoint> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<BarPoint> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    /** Bars take the colours in turn. */
    public void setColors(int... colors) {
        this.colors = colors;
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }

    /** Legend names, one per colour. */
    public void setStackLabels(String[] labels) {
        stackLabels = labels;
    }

    public String[] getStackLabels() {
        return stackLabels;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    /** In dp. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }
}
