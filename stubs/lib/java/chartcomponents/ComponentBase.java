// Stand-in for MPAndroidChart (not served by Maven Central): only the members this app calls.
package chartcomponents;

/** A part of a chart (axis, legend, description) that can be switched off. */
public class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
