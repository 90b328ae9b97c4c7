// Stand-in for CustomGauge (pl.pawelkleczkowski.customgauge, here under the app's package; not served by Maven Central):
// only the members this app calls.
package com.galvoza.smartthings.things.ui.obroRio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A 270-degree arc, grey, filled in colour from the start value up to the value. */
public class CustomGauge extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private int startValue = 0;
    private int endValue = 100;
    private int value;

    public CustomGauge(Context context) {
        this(context, null);
    }

    /**
     * This stub ignores attrs, so gauge attributes set in XML (stroke width, colours, angles) have
     * no effect here; the library's CustomGauge reads them in its constructor.
     */
    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setStartValue(int startValue) {
        this.startValue = startValue;
        invalidate();
    }

    public void setEndValue(int endValue) {
        this.endValue = endValue;
        invalidate();
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        float size = Math.min(getWidth(), getHeight()) - stroke / 2;
        arc.set(stroke / 2, stroke / 2, size, size);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(arc, 135, 270, false, paint);
        float span = endValue - startValue;
        float fraction = span == 0 ? 0 : Math.max(0, Math.min(1, (value - startValue) / span));
        paint.setColor(Color.rgb(0, 150, 136));
        canvas.drawArc(arc, 135, 270 * fraction, false, paint);
    }
}
