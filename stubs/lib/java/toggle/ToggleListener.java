// Stand-in for the toggle switch library's OnToggledListener (angads25 toggle; not served by Maven Central): only the members this app calls.
package toggle;

public interface ToggleListener {
    void onToggled(ToggleView toggleView, boolean isOn);
}
