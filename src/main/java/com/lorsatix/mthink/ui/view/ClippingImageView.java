/*
 * Scales one bitmap to cover the whole view, then masks it with a rectangle shrunk by clipTop and
 * clipBottom whose corners are square, rounded by radius, or fully circular. Every setter only
 * stores its value and invalidates, so animators can drive clip, radius and alpha frame by frame
 * while onDraw rebuilds the clip and matrix from scratch each time. The draw listener is told
 * after every onDraw.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bitmap drawn to fill the view (centre-cropped), clipped by {@code clipTop} and
 * {@code clipBottom} pixels and with rounded corners (or a circle), all animatable, for photos
 * that fly between a thumbnail and a full-screen viewer.
 */
public class ClippingImageView extends View {

    public interface OnDrawListener {
        void onDraw();
    }

    /**
     * Bitmap filtering keeps the scaled bitmap smooth while its size changes.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final Path clipPath = new Path();
    private final RectF clipRect = new RectF();

    private Bitmap bitmap;
    private int clipTop;
    private int clipBottom;
    private int radius;
    private boolean needRadius;
    /**
     * needCircle takes precedence over needRadius when both are set.
     */
    private boolean needCircle;
    private OnDrawListener onDrawListener;

    public ClippingImageView(Context context) {
        super(context);
    }

    public ClippingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setOnDrawListener(OnDrawListener listener) {
        this.onDrawListener = listener;
    }

    /** Alpha 0..255 of the drawn bitmap (an int property for animators). */
    public void setAlpha(int alpha) {
        // Only the paint changes; this int overload leaves the view's own float alpha untouched.
        paint.setAlpha(alpha);
        invalidate();
    }

    public int getClipTop() {
        return clipTop;
    }

    public void setClipTop(int clipTop) {
        this.clipTop = clipTop;
        invalidate();
    }

    public int getClipBottom() {
        return clipBottom;
    }

    public void setClipBottom(int clipBottom) {
        this.clipBottom = clipBottom;
        invalidate();
    }

    /** The corner radius drawn: half the smaller side while drawn as a circle. */
    public int getRadius() {
        return needCircle ? Math.min(getWidth(), getHeight()) / 2 : radius;
    }

    /** Sets the corner radius; a view drawn as a circle turns into a rounded rectangle with it. */
    public void setRadius(int radius) {
        // Leaving circle mode here lets an animation that starts from getRadius shrink a circle
        // into a rounded rectangle without a jump.
        if (needCircle) {
            needCircle = false;
            needRadius = true;
        }
        this.radius = radius;
        invalidate();
    }

    public void setNeedRadius(boolean needRadius) {
        this.needRadius = needRadius;
        invalidate();
    }

    public void setNeedCircle(boolean needCircle) {
        this.needCircle = needCircle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled() && getWidth() > 0 && getHeight() > 0) {
            int width = getWidth();
            int height = getHeight();
            float corner = needCircle ? Math.min(width, height) / 2f : (needRadius ? radius : 0);

            canvas.save();
            // Clip values are pixels cut from each edge; when clipTop plus clipBottom reaches the
            // height, nothing remains visible.
            clipRect.set(0, clipTop, width, height - clipBottom);
            if (corner > 0) {
                clipPath.reset();
                clipPath.addRoundRect(clipRect, corner, corner, Path.Direction.CW);
                canvas.clipPath(clipPath);
            } else {
                canvas.clipRect(clipRect);
            }

            // Centre-crop: the larger ratio makes both sides cover the view. E.g. a 1000×500 view
            // and a 200×200 bitmap give scale 5, a 1000×1000 image shifted up by 250.
            float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
            canvas.drawBitmap(bitmap, matrix, paint);
            // Balances the save so the clip does not reach the rest of the canvas's drawing.
            canvas.restore();
        }
        // Called even when no bitmap was drawn.
        if (onDrawListener != null) {
            onDrawListener.onDraw();
        }
    }
}
