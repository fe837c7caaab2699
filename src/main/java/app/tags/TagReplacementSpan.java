/*
 * Base for badge spans. Instead of the covered characters, it draws the subclass's getText() in
 * black over a light green rectangle fitted to that text's glyph outline plus small padding, and
 * it reports the text's width plus 2 px as its size. Null text draws nothing and takes no width.
 * The shown subclasses return 0 or 1 from getType.
 */
package app.tags;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import app.util.DisplayUtils;

public abstract class TagReplacementSpan extends ReplacementSpan
{
	private static final int backgroundColor = Color.parseColor("#CAEEA0");
	private static final int textColor = Color.parseColor("#000000");
	
	private static final float paddingVertical = DisplayUtils.dpToPx(1.5f);
	private static final float paddingHorizontal = DisplayUtils.dpToPx(0.5f);
	
	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
	{
		if (getText() == null) {
			return;
		}
		
		// 1. Draw rect background
		
		paint.setColor(backgroundColor);
		
		Path path = new Path();
		paint.getTextPath(getText(), 0, getText().length(), x, y, path);
		
		RectF rect = new RectF();
		// The bounds come from the glyph path, so the rectangle hugs the drawn letters rather than
		// the line height.
		path.computeBounds(rect, false);
		rect.set(rect.left - paddingHorizontal, rect.top - paddingVertical, rect.right + paddingHorizontal, rect.bottom + 1 * paddingVertical);
		
		canvas.drawRect(rect, paint);
		
		// 2. Draw text
		
		paint.setColor(textColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(getText(), 0, getText().length(), x, y, paint);
	}
	
	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
	{
		if (getText() == null) {
			return 0;
		}
		
		// Two pixels are added before rounding, so a measured width of 40.3 gives 42.
		return Math.round(2.0f + paint.measureText(getText(), 0, getText().length()));
	}
	
	public abstract String getText();
	public abstract int getType();
}
