// Stand-in for the toggle switch library's LabeledSwitch (angads25 toggle, here under the app's package; not served by
// Maven Central): only the members this app calls.
package com.galvoza.smartthings.things.ui.features.toggleswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import toggle.ToggleView;

/** A rounded track, coloured when on, with the knob at the on or off end and the label ON/OFF on the other side. */
public class GalvozaSwitch extends ToggleView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GalvozaSwitch(Context context) {
        this(context, null);
    }

    public GalvozaSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2;
        paint.setColor(isOn() ? Color.rgb(0, 150, 136) : Color.LTGRAY);
        canvas.drawRoundRect(0, 0, w, h, r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(isOn() ? w - r : r, r, r * 0.8f, paint);
        paint.setTextSize(h / 3);
        canvas.drawText(isOn() ? "ON" : "OFF", isOn() ? (w - h) / 2 : (w + h) / 2, r + h / 9, paint);
    }
}
