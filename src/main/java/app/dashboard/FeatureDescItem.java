package app.dashboard;

/** A feature's name and what it does, for the feature info dialog. */
public class FeatureDescItem {
    private final String label;
    private final String description;

    public FeatureDescItem(String label, String description) {
        this.label = label;
        this.description = description;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}
