package remote;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Splits a click into a short click and a hold (a press of at least the long-press timeout). Holds
 * are told apart only when enabled and when this is also the view's OnTouchListener.
 */
public abstract class HoldClickListener implements View.OnClickListener, View.OnTouchListener {
    private final boolean holdEnabled;
    private long downTime;

    public HoldClickListener(boolean holdEnabled) {
        this.holdEnabled = holdEnabled;
    }

    public abstract void onHold(View v);

    public abstract void onShortClick(View v);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            downTime = event.getEventTime();
        return false;
    }

    @Override
    public void onClick(View v) {
        if (holdEnabled && downTime > 0 && SystemClock.uptimeMillis() - downTime >= ViewConfiguration.getLongPressTimeout())
            onHold(v);
        else
            onShortClick(v);
        downTime = 0;
    }
}
