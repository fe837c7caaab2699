/*
 * Draws one day cell of a calendar grid as a filled circle behind centered day text, with a small
 * dot below the text when the day has an event. onDraw picks colors from the enabled, selected,
 * event and day-of-week flags, then draws the background, the dot and the text in that order, so
 * the text lands on top. The paint and pixel sizes are set in onFinishInflate, so the view must be
 * inflated from a layout before it is drawn. The current flag feeds the drawable state through
 * state_current rather than the drawing.
 */
package com.lorsatix.mthink.ui.view.calendar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;

import java.util.Calendar;

import app.util.DisplayUtils;

public class DayView extends TextView {
	/**
	 * Shared by all draw helpers; each helper sets the color and style it needs before drawing.
	 */
	private Paint paint;

	private int padding;

	private int dotOffset;
	private int textOffset;
	private float dotRadius;

	private int defaultTextColor = 0xFF000000;
	private int disabledTextColor = getResources().getColor(R.color.calendar_text_disable_day);
	private int selectedTextColor = 0xFFFFFFFF;
	private int backgroundColor = 0xFFFFFFFF;

	private int saturdayColor = getResources().getColor(R.color.calendar_saturday);
	private int sundayColor = getResources().getColor(R.color.calendar_sunday);

	private int selectedBackgroundColor = Color.parseColor("#85ab70");
	private int eventColor = Color.parseColor("#F44336");
	private int selectedEventColor = Color.parseColor("#F44336");

	private boolean current;
	private boolean hasEvent;
	private int dayOfWeek;

	public DayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Merged into the drawable state only while current is true.
	 */
	private static final int[] currentStateSet = { R.attr.state_current };

	private void drawCircle(Canvas canvas, float radius, float x, float y) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(x, y, radius, paint);
		// Resets the style to stroke after each circle; drawDayText sets fill again before drawing
		// text.
		paint.setStyle(Paint.Style.STROKE);
	}

	private void drawBackground(Canvas canvas, int width, int height, int color) {
		// With 20sp text measuring 40px and 8px padding, the radius is 40 / 2 + 8 = 28px.
		float radius = getTextSize() / 2.0F + padding;
		paint.setColor(color);
		float centerX = width / 2f;
		// vertical center uses the full view height, leaving room for the event dot
		float centerY = (getHeight() - dotOffset - padding) / 2f;
		drawCircle(canvas, radius, centerX, centerY);
	}

	private void drawEventDot(Canvas canvas, int width, int height, int color) {
		paint.setColor(color);

		int x = width / 2;
		// Centres the dot in the bottom dotOffset band of the reduced height: with a 92px height
		// and a 16px dotOffset, y is 92 - 8 = 84.
		int y = height - dotOffset / 2;
		drawCircle(canvas, dotRadius, x, y);
	}

	private void drawDayText(Canvas canvas, int width, int height, int color) {
		int x = width / 2;
		// Drops the baseline textOffset below the middle so the glyphs sit roughly centred: a 92px
		// height with an 8px offset gives y 54.
		int y = height / 2 + textOffset;
		paint.setTypeface(getTypeface());
		// The disabled color selects the smaller 15sp size and every other color selects 20sp; the
		// paint then copies the resulting pixel size.
		if (color == disabledTextColor) {
			// set DAY TEXT size
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
		} else {
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
		}
		paint.setTextSize(getTextSize());
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(getText().toString(), x, y, paint);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Asks for one extra slot so that state_current fits when it is merged in.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (current) {
			TextView.mergeDrawableStates(drawableState, currentStateSet);
		}
		return drawableState;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Both sizes lose the padding, so centres shift left by padding/2. For example, a 100px
		// view with 8px padding gives centerX 46.
		int width = getWidth() - padding;
		int height = getHeight() - padding;
		if (isEnabled()) {
			if (isSelected()) {
				drawBackground(canvas, width, height, selectedBackgroundColor);
				if (hasEvent) {
					drawEventDot(canvas, width, height, selectedEventColor);
				}
				drawDayText(canvas, width, height, selectedTextColor);
			} else {
				drawBackground(canvas, width, height, backgroundColor);
				if (hasEvent) {
					drawEventDot(canvas, width, height, eventColor);
				}
				// The default dayOfWeek of 0 matches neither weekend constant, so it falls through
				// to the default color.
				if (dayOfWeek == Calendar.SUNDAY) {
					drawDayText(canvas, width, height, sundayColor);
				} else if (dayOfWeek == Calendar.SATURDAY) {
					drawDayText(canvas, width, height, saturdayColor);
				} else {
					drawDayText(canvas, width, height, defaultTextColor);
				}
			}
		} else {
			// Disabled days ignore selection and weekend colors and draw the plain background with
			// the disabled text color.
			drawBackground(canvas, width, height, backgroundColor);
			if (hasEvent) {
				drawEventDot(canvas, width, height, eventColor);
			}
			drawDayText(canvas, width, height, disabledTextColor);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		paint = new Paint();
		// Converts each offset from dp once here, so the sizes scale with screen density.
		dotOffset = DisplayUtils.dpToPx(8.0F);
		textOffset = DisplayUtils.dpToPx(4.0F);
		padding = DisplayUtils.dpToPx(4.0F);
		dotRadius = DisplayUtils.dpToPx(2.0F);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setCurrent(boolean current) {
		// Refreshes the drawable state only when the value actually changes.
		if (this.current != current) {
			this.current = current;
			refreshDrawableState();
		}
	}

	public void setEvent(boolean hasEvent) {
		if (this.hasEvent != hasEvent) {
			this.hasEvent = hasEvent;
			refreshDrawableState();
		}
	}

	public void setDayOfWeek(int dayOfWeek){
		// No redraw is requested here, so a new weekend color shows only on the next draw.
		this.dayOfWeek = dayOfWeek;
	}
}
