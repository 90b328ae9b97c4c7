// Stand-in for SpeedView (speedviewlib; not served by Maven Central): only the members this app calls.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A 270-degree dial: coloured sections on the arc, tick labels from min to max, a needle at the speed, the speed and unit below. */
public class SpeedView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final List<Integer> sections = new ArrayList<>(Arrays.asList(Color.GREEN, Color.YELLOW, Color.RED));
    private final float density = getResources().getDisplayMetrics().density;
    private float speedometerWidth = 30 * density;
    private float minSpeed = 0;
    private float maxSpeed = 100;
    private float speed;
    private int tickNumber;
    private String unit = "";

    public SpeedView(Context context) {
        this(context, null);
    }

    /**
     * This stub ignores attrs, so SpeedView's XML attributes (colours, width, min and max speed)
     * have no effect here; the library reads them in its constructor.
     */
    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The needle of this stand-in never trembles. */
    public void setWithTremble(boolean withTremble) {
    }

    public void setUnit(String unit) {
        this.unit = unit;
        invalidate();
    }

    public void clearSections() {
        sections.clear();
        invalidate();
    }

    public void setSpeedometerWidth(float width) {
        speedometerWidth = width;
        invalidate();
    }

    public void setMinMaxSpeed(float min, float max) {
        if (min >= max) throw new IllegalArgumentException("min must be below max");
        minSpeed = min;
        maxSpeed = max;
        speedTo(speed, 0);
    }

    public void setTickNumber(int tickNumber) {
        this.tickNumber = tickNumber;
        invalidate();
    }

    /** Sets the speed, kept within min..max; this stand-in moves the needle at once. */
    public void speedTo(float speed, long moveDuration) {
        this.speed = Math.max(minSpeed, Math.min(maxSpeed, speed));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = speedometerWidth / 2 + 16 * density;
        float size = Math.min(getWidth(), getHeight());
        arc.set(pad, pad, size - pad, size - pad);
        float radius = arc.width() / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(speedometerWidth);
        for (int i = 0; speedometerWidth > 0 && i < sections.size(); i++) {
            paint.setColor(sections.get(i));
            canvas.drawArc(arc, 135 + 270f * i / sections.size(), 270f / sections.size(), false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(10 * density);
        paint.setColor(Color.GRAY);
        for (int i = 0; i < tickNumber; i++) {
            float value = tickNumber == 1 ? minSpeed : minSpeed + (maxSpeed - minSpeed) * i / (tickNumber - 1);
            double angle = angleOf(value);
            canvas.drawText(String.valueOf(Math.round(value)), arc.centerX() + (radius + 10 * density) * (float) Math.cos(angle),
                    arc.centerY() + (radius + 10 * density) * (float) Math.sin(angle), paint);
        }
        double angle = angleOf(speed);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(3 * density);
        canvas.drawLine(arc.centerX(), arc.centerY(), arc.centerX() + 0.9f * radius * (float) Math.cos(angle),
                arc.centerY() + 0.9f * radius * (float) Math.sin(angle), paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(18 * density);
        canvas.drawText(Math.round(speed) + unit, arc.centerX(), arc.bottom, paint);
    }

    private double angleOf(float value) {
        return Math.toRadians(135 + 270 * (value - minSpeed) / (maxSpeed - minSpeed));
    }
}
