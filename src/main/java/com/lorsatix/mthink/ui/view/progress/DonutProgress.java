/*
 * Draws a faint full circle with a white arc over it whose sweep is progress / max of 360 degrees,
 * starting at the top, and adds a centred label. The setters clamp or reject values and
 * invalidate. onDraw recomputes the square ring bounds from the current size on every draw.
 */
package com.lorsatix.mthink.ui.view.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress grows towards max, with a text in its
 * centre: the text set, or the percentage while no text has been set.
 */
public class DonutProgress extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    /**
     * Kept between 0 and the max in force when setProgress was called.
     */
    private int progress = 0;
    private int max = 100;
    private String text = null;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        ringPaint.setColor(0x66FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(int max) {
        // Zero or negative values are ignored, which keeps the divisions in onDraw from dividing
        // by zero.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // Clamps the value; for example, with max 100, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.max(ringPaint.getStrokeWidth(), progressPaint.getStrokeWidth());
        // Shrinks the square by one stroke width so the half of the stroke drawn outside the path
        // stays inside the view. For example, a 100 x 80 view with a 4 px stroke gives a 76 px
        // square at left 12, top 2.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        ringBounds.set(left, top, left + size, top + size);

        canvas.drawArc(ringBounds, 0, 360, false, ringPaint);
        // Canvas angles run clockwise from 3 o'clock, so -90 starts the arc at the top; progress
        // 25 of 100 sweeps 90 degrees.
        canvas.drawArc(ringBounds, -90, 360f * progress / max, false, progressPaint);

        // Integer division floors the percentage, so 2 of 3 shows 66%. An empty set text draws
        // nothing, unlike null, which shows the percentage.
        String label = text != null ? text : (progress * 100 / max) + "%";
        if (label.length() > 0) {
            // Centres the text vertically: ascent is negative, so subtracting half of descent plus
            // ascent moves the baseline down until the glyphs' middle sits on the view's centre.
            float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(label, getWidth() / 2f, baseline, textPaint);
        }
    }
}
