// Stand-in for the toggle switch library's ToggleableView (angads25 toggle; not served by Maven Central): only the members this app calls.
package toggle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A view with an on/off state; a click flips it and tells the listener, setOn does not. */
public abstract class ToggleView extends View {
    private boolean on;
    private ToggleListener listener;

    protected ToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
        invalidate();
    }

    public void setOnToggledListener(ToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        setOn(!on);
        if (listener != null) listener.onToggled(this, on);
        return super.performClick();
    }
}
