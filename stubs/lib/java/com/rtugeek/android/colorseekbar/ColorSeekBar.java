// Stand-in for ColorSeekBar (com.rtugeek.android.colorseekbar; not served by Maven Central): only the members this app calls.
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A bar along the hue circle (red to red); touching or dragging picks position 0..100 and its colour. */
public class ColorSeekBar extends View {
    private static final int MAX_POSITION = 100;
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangeListener listener;
    private int position;
    private int color = Color.RED;

    public interface OnColorChangeListener {
        void onColorChangeListener(int position, int color);
    }

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /** Shows the colour and moves the thumb to its hue; the listener is not called. */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        this.color = color;
        position = Math.round(hsv[0] / 360 * MAX_POSITION);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float fraction = (event.getX() - getPaddingLeft()) / Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        position = Math.round(Math.max(0, Math.min(1, fraction)) * MAX_POSITION);
        color = Color.HSVToColor(new float[]{360f * position / MAX_POSITION % 360, 1, 1});
        invalidate();
        if (listener != null) listener.onColorChangeListener(position, color);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight(), mid = getHeight() / 2f;
        float barHeight = getHeight() / 4f;
        paint.setShader(new LinearGradient(left, 0, right, 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(left, mid - barHeight / 2, right, mid + barHeight / 2, paint);
        paint.setShader(null);
        float x = left + (right - left) * position / MAX_POSITION;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, mid, barHeight, paint);
        paint.setColor(color);
        canvas.drawCircle(x, mid, barHeight * 0.7f, paint);
    }
}
