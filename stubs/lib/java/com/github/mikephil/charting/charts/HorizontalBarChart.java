// Stand-in for MPAndroidChart (not served by Maven Central): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import chartcomponents.ChartAxis;
import chartcomponents.ComponentBase;
import chartdata.BarChartData;
import chartdata.BarPoint;
import chartdata.BarSeries;

/** Bars run left to right from 0; x runs bottom-up, with the x axis on the left, the left axis on top, the right axis below. */
public class HorizontalBarChart extends View {
    private static final float BAR_WIDTH = 0.85f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF plot = new RectF();
    private final ComponentBase legend = new ComponentBase();
    private final ComponentBase description = new ComponentBase();
    private final ChartAxis xAxis = new ChartAxis();
    private final ChartAxis axisLeft = new ChartAxis();
    private final ChartAxis axisRight = new ChartAxis();
    private BarChartData data;

    public HorizontalBarChart(Context context) {
        this(context, null);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarChartData data) {
        this.data = data;
        invalidate();
    }

    public ComponentBase getLegend() {
        return legend;
    }

    /** This stand-in has no description text to draw. */
    public ComponentBase getDescription() {
        return description;
    }

    public ChartAxis getXAxis() {
        return xAxis;
    }

    public ChartAxis getAxisLeft() {
        return axisLeft;
    }

    public ChartAxis getAxisRight() {
        return axisRight;
    }

    /**
     * This stub handles no touch input, so there is none of the highlighting, zooming or dragging
     * that MPAndroidChart's charts offer.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * d);
        paint.setColor(Color.DKGRAY);
        if (data == null) {
            // When there is no data, this stub draws the text at the left padding with no
            // alignment. MPAndroidChart instead draws its no-data text centred in the view.
            canvas.drawText("No chart data available.", getPaddingLeft(), getHeight() / 2f, paint);
            return;
        }
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMax = 0;
        for (BarSeries s : data.getDataSets()) {
            for (BarPoint p : s.getEntries()) {
                xMin = Math.min(xMin, p.getX());
                xMax = Math.max(xMax, p.getX());
                yMax = Math.max(yMax, p.getY());
            }
        }
        if (xMin > xMax) xMin = xMax = 0;
        // The value axis always runs from 0 to exactly the largest y, or to 1 when no y is
        // positive. MPAndroidChart by default works out the axis range from the data and adds
        // space above the largest value.
        if (yMax <= 0) yMax = 1;
        plot.set(getPaddingLeft() + (xAxis.isDrawLabelsEnabled() ? 32 * d : 0),
                getPaddingTop() + (axisLeft.isDrawLabelsEnabled() ? 16 * d : 0),
                getWidth() - getPaddingRight() - 48 * d,
                getHeight() - getPaddingBottom() - (axisRight.isDrawLabelsEnabled() ? 16 * d : 0) - (legend.isEnabled() ? 20 * d : 0));
        float unit = plot.height() / (xMax - xMin + 1);
        drawValueAxis(canvas, axisLeft, plot.top, -4 * d, yMax);
        drawValueAxis(canvas, axisRight, plot.bottom, 14 * d, yMax);
        if (xAxis.isDrawAxisLineEnabled()) canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        for (BarSeries s : data.getDataSets()) {
            List<BarPoint> entries = s.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BarPoint p = entries.get(i);
                float mid = plot.bottom - (p.getX() - xMin + 0.5f) * unit;
                paint.setColor(Color.LTGRAY);
                if (xAxis.isDrawGridLinesEnabled()) canvas.drawLine(plot.left, mid, plot.right, mid, paint);
                paint.setColor(Color.DKGRAY);
                paint.setTextSize(12 * d);
                if (xAxis.isDrawLabelsEnabled()) canvas.drawText(format(p.getX()), getPaddingLeft(), mid, paint);
                float end = plot.left + plot.width() * p.getY() / yMax;
                paint.setColor(s.getColor(i));
                canvas.drawRect(plot.left, mid - BAR_WIDTH * unit / 2, end, mid + BAR_WIDTH * unit / 2, paint);
                paint.setColor(s.getValueTextColor());
                paint.setTextSize(s.getValueTextSize() * d);
                canvas.drawText(format(p.getY()), end + 4 * d, mid + paint.getTextSize() / 3, paint);
            }
        }
        if (legend.isEnabled()) {
            paint.setTextSize(12 * d);
            float x = getPaddingLeft(), y = getHeight() - getPaddingBottom() - 6 * d;
            for (BarSeries s : data.getDataSets()) {
                String[] names = s.getStackLabels() != null ? s.getStackLabels() : new String[]{s.getLabel()};
                for (int i = 0; i < names.length; i++) {
                    paint.setColor(s.getColor(i));
                    canvas.drawRect(x, y - 8 * d, x + 8 * d, y, paint);
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(names[i], x + 12 * d, y, paint);
                    x += 20 * d + paint.measureText(names[i]);
                }
            }
        }
    }

    /** A value axis along the plot's top or bottom edge, labelled 0 and max. */
    private void drawValueAxis(Canvas canvas, ChartAxis axis, float y, float textOffset, float max) {
        paint.setColor(Color.LTGRAY);
        if (axis.isDrawGridLinesEnabled()) canvas.drawLine(plot.right, plot.top, plot.right, plot.bottom, paint);
        paint.setColor(Color.DKGRAY);
        if (axis.isDrawAxisLineEnabled()) canvas.drawLine(plot.left, y, plot.right, y, paint);
        if (axis.isDrawLabelsEnabled()) {
            canvas.drawText("0", plot.left, y + textOffset, paint);
            canvas.drawText(format(max), plot.right, y + textOffset, paint);
        }
    }

    private static String format(float value) {
        return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
    }
}
