/*
 * Stacks a centred ImageView and a centred TextView in one clickable frame. The setters change
 * each view on its own, so a key shows whichever of icon and text has been set, or both.
 */
package com.galvoza.smartthings.things.ui.irBlaster;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * An IR remote key that shows either an icon or a text label.
 */
public class CustomIRButton extends FrameLayout {
    private final ImageView icon;
    private final TextView label;

    public CustomIRButton(Context context) {
        this(context, null);
    }

    public CustomIRButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        icon = new ImageView(context);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Makes the whole frame, not just its children, respond to taps.
        setClickable(true);
    }

    /** 0 removes the icon. */
    public void setRemoteIcon(int drawableRes) {
        if (drawableRes == 0)
            icon.setImageDrawable(null);
        else
            icon.setImageResource(drawableRes);
    }

    public void setButtonLabel(String text) {
        label.setText(text);
    }

    /** Keys being edited are shown dimmed. */
    public void setInEditMode(boolean inEditMode) {
        // Only the alpha changes, so the key stays clickable while dimmed.
        setAlpha(inEditMode ? 0.5f : 1f);
    }
}
