/*
 * Draws a grey full ring, and over it a blue arc that starts at 12 o'clock and sweeps 360 ×
 * progress / max degrees clockwise, inside a square sized by the view's width. A touch turns the
 * finger's angle around the center into a progress value. That value goes to one optional listener
 * through start, change and stop callbacks. setProgress clamps its value and redraws.
 */
package com.galvoza.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Circular seek bar: a ring whose arc from the top, clockwise, shows progress / max. Dragging
 * around the ring sets the progress.
 */
public class CustomView extends View {

    public interface SeekBarListener {
        void onProgressChanged(CustomView view, int progress, boolean fromUser);

        void onStartTrackingTouch(CustomView view);

        void onStopTrackingTouch(CustomView view);
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private int progress;
    private boolean touchEnabled = true;
    private SeekBarListener listener;

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(16);
        ringPaint.setColor(0xFFDDDDDD);
        // Copies the stroke style and width, so both arcs line up and only the color differs.
        progressPaint.set(ringPaint);
        progressPaint.setColor(0xFF2196F3);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Clamps into 0..max: with max 100, 150 stores 100 and -5 stores 0.
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    public void setIsTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setOnSeekBarChangeListener(SeekBarListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // The height follows the width, which keeps the ring circular.
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 16 px inset equals the stroke width, so the stroke, centered on the oval, stays inside
        // the view.
        bounds.set(16, 16, getWidth() - 16, getHeight() - 16);
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        // In canvas angles, -90 is 12 o'clock and angles grow clockwise. With max 0 no arc is
        // drawn, instead of dividing by zero.
        canvas.drawArc(bounds, -90, max == 0 ? 0 : 360f * progress / max, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || max == 0) return false;
        // atan2(dx, -dy) measures clockwise from 12 o'clock. A touch right of center gives 90,
        // below gives 180, and left gives -90, which the next line turns into 270; with max 100,
        // 270 becomes 75.
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        setProgress((int) Math.round((angle < 0 ? angle + 360 : angle) / 360 * max));
        if (listener == null) return true;
        // Down starts tracking and up stops it; every other action, such as a move or a cancel,
        // only reports a change. Each call passes the new progress with fromUser set to true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onStartTrackingTouch(this);
                listener.onProgressChanged(this, progress, true);
                break;
            case MotionEvent.ACTION_UP:
                listener.onProgressChanged(this, progress, true);
                listener.onStopTrackingTouch(this);
                break;
            default:
                listener.onProgressChanged(this, progress, true);
        }
        return true;
    }
}
