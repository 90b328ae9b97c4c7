// Stand-in for MPAndroidChart's BarData (not served by Maven Central): only the members this app calls.
package chartdata;

import java.util.Arrays;
import java.util.List;

public class BarChartData {
    private final List<BarSeries> dataSets;

    public BarChartData(BarSeries... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<BarSeries> getDataSets() {
        return dataSets;
    }
}
