/*
 * Keeps three matrices: a base fit-and-centre matrix rebuilt from bitmap and view size, a user
 * zoom matrix in view coordinates, and their product that is actually shown. Every change goes
 * through applyMatrix, which maps the bitmap's corners, computes the shift that closes edge gaps
 * or centres a short side, and writes that shift back into the zoom matrix so it persists.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows its bitmap fitted and centred (scale 1) and can be zoomed about a point
 * and panned; the image never leaves a gap at an edge it is large enough to cover, and stays
 * centred along a side it is too small to fill.
 */
public class TouchImageView extends ImageView {

    private final Matrix baseMatrix = new Matrix();
    /**
     * Applied after baseMatrix, so its translations and pivots are in view pixels.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private final RectF bounds = new RectF();
    private Bitmap bitmap;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /** Shows the bitmap; {@code reset} also returns to scale 1. */
    public void setBitmap(Bitmap bitmap, boolean reset) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        if (reset) {
            zoomMatrix.reset();
        }
        updateBaseMatrix();
        applyMatrix();
    }

    /** The zoom over the fitted size: 1 when fitted. */
    public float getScale() {
        zoomMatrix.getValues(values);
        // Reading only the x scale relies on the zoom staying uniform, as every call here keeps
        // it.
        return values[Matrix.MSCALE_X];
    }

    /** Zooms to {@code scale} about the centre of the view. */
    public void setScale(float scale) {
        zoomToPoint(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /** Zooms to {@code scale}, keeping the image point under view point (x, y) where it is. */
    public void zoomToPoint(float scale, float x, float y) {
        // Scales relative to the current zoom: going from 2 to 3 uses factor 1.5, pivoting at (x,
        // y).
        float factor = scale / getScale();
        zoomMatrix.postScale(factor, factor, x, y);
        applyMatrix();
    }

    public void panBy(float dx, float dy) {
        zoomMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so it is rebuilt and the zoom re-clamped.
        updateBaseMatrix();
        applyMatrix();
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // E.g. a 1080×1920 view and a 2000×1000 bitmap give fit 0.54: a 1080×540 image moved down
        // 690.
        float fit = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        baseMatrix.setScale(fit, fit);
        baseMatrix.postTranslate((getWidth() - bitmap.getWidth() * fit) / 2f, (getHeight() - bitmap.getHeight() * fit) / 2f);
    }

    private void applyMatrix() {
        if (bitmap != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
            bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawMatrix.mapRect(bounds);
            float dx = shift(bounds.left, bounds.right, getWidth());
            float dy = shift(bounds.top, bounds.bottom, getHeight());
            // Correcting zoomMatrix as well means the next pan or zoom starts from the clamped
            // position.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        } else {
            // Without a bitmap there is nothing to clamp; the zoom matrix is shown as it stands.
            drawMatrix.set(zoomMatrix);
        }
        setImageMatrix(drawMatrix);
    }

    /** The shift that centres [start, end] in [0, size] when shorter, or closes any gap at an edge. */
    private static float shift(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            // E.g. size 1000, span 200..700: shift 50 centres it at 250..750. Span 50..1450 shifts
            // -50; span -100..1300 needs none.
            return (size - length) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
