// Stand-in for MPAndroidChart's AxisBase (not served by Maven Central): only the members this app calls.
package chartcomponents;

public class ChartAxis extends ComponentBase {
    private boolean gridLines = true;
    private boolean axisLine = true;
    private boolean labels = true;

    public void setDrawGridLines(boolean enabled) {
        gridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        axisLine = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        labels = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return isEnabled() && gridLines;
    }

    public boolean isDrawAxisLineEnabled() {
        return isEnabled() && axisLine;
    }

    public boolean isDrawLabelsEnabled() {
        return isEnabled() && labels;
    }
}
