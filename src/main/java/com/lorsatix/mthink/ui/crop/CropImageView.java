/*
 * Decodes an image from a content URI at reduced resolution, shows it fitted and centred, and
 * keeps a crop rectangle in view coordinates over the shown image. The rectangle is recomputed
 * whenever the image, the aspect ratio or the view size changes, and it stays empty until an image
 * is set and the view has been laid out. Touch moves shift it, clamped to the shown image. Drawing
 * shades everything outside it. Cropping maps it back from view pixels to bitmap pixels.
 */
package com.lorsatix.mthink.ui.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Shows an image fitted in the view with a crop window of a fixed aspect ratio over it; the window
 * is as large as the image allows and is moved by dragging. getCroppedImage returns the part of
 * the image under the window at the requested size.
 */
public class CropImageView extends ImageView {
    private final Paint framePaint = new Paint();
    private final Paint shadePaint = new Paint();
    /**
     * In view pixels, including padding. Empty until resetWindow has both a bitmap and a laid-out
     * view.
     */
    private final RectF window = new RectF();
    private Bitmap bitmap;
    private int aspectX = 1, aspectY = 1;
    private int guidelines;
    /**
     * Position of the previous touch event, so each move applies only the distance since the last
     * event.
     */
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3);
        shadePaint.setColor(0x99000000);
    }

    public void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
        resetWindow();
    }

    /** 0 draws no guidelines, otherwise the thirds are drawn inside the window. */
    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setImageUri(Uri uri) throws java.io.IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) in.close();
        }
        // Doubles the sample size while halving again would keep the longest side at or above the
        // larger screen side. For example, an 8000 px image and a 2340 px limit: 8000/2 ≥ 2340
        // gives 2, then 8000/4 < 2340 stops, so 4000 px is decoded.
        int limit = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= limit) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        in = getContext().getContentResolver().openInputStream(uri);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) in.close();
        }
        setImageBitmap(bitmap);
        resetWindow();
    }

    /** The image area under the crop window, scaled to width x height. */
    public Bitmap getCroppedImage(int width, int height) {
        RectF shown = imageBounds();
        // One factor serves both axes because FIT_CENTER keeps the aspect ratio. A 4000 px bitmap
        // shown 1000 px wide gives 4.
        float scale = bitmap.getWidth() / shown.width();
        Rect source = new Rect(Math.round((window.left - shown.left) * scale), Math.round((window.top - shown.top) * scale),
                Math.round((window.right - shown.left) * scale), Math.round((window.bottom - shown.top) * scale));
        // Clips rounding overshoot so createBitmap stays inside the bitmap.
        source.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Bitmap cropped = Bitmap.createBitmap(bitmap, source.left, source.top, source.width(), source.height());
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }

    private RectF imageBounds() {
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageMatrix().mapRect(bounds);
        bounds.offset(getPaddingLeft(), getPaddingTop());
        return bounds;
    }

    private void resetWindow() {
        // Before layout the image matrix is not sized to the view; onSizeChanged calls this again
        // later.
        if (bitmap == null || getWidth() == 0) return;
        RectF shown = imageBounds();
        // Widest window of the ratio that fits both sides. For a 1000x600 image at 16:9, min(1000,
        // 1066.7) gives 1000 wide and 562.5 high.
        float w = Math.min(shown.width(), shown.height() * aspectX / aspectY);
        float h = w * aspectY / aspectX;
        window.set(shown.centerX() - w / 2, shown.centerY() - h / 2, shown.centerX() + w / 2, shown.centerY() + h / 2);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Deferred so the reset runs after the size change has been applied to the image matrix.
        post(new Runnable() {
            @Override
            public void run() {
                resetWindow();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            RectF shown = imageBounds();
            // Limits the step so the window cannot leave the image. With window.left 100 and
            // shown.left 50, the most it can move left is 50.
            float dx = Math.max(shown.left - window.left, Math.min(shown.right - window.right, event.getX() - lastX));
            float dy = Math.max(shown.top - window.top, Math.min(shown.bottom - window.bottom, event.getY() - lastY));
            window.offset(dx, dy);
            invalidate();
        }
        // Recorded for every action, including the first touch, so the first move is measured from
        // the touch-down point.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || window.isEmpty()) return;
        // Four non-overlapping bands: full-width strips above and below, then side pieces at the
        // window's height.
        canvas.drawRect(0, 0, getWidth(), window.top, shadePaint);
        canvas.drawRect(0, window.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, window.top, window.left, window.bottom, shadePaint);
        canvas.drawRect(window.right, window.top, getWidth(), window.bottom, shadePaint);
        canvas.drawRect(window, framePaint);
        if (guidelines != 0) {
            for (int i = 1; i < 3; i++) {
                // i = 1 and 2 place lines at one and two thirds of each side.
                float x = window.left + window.width() * i / 3, y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, framePaint);
                canvas.drawLine(window.left, y, window.right, y, framePaint);
            }
        }
    }
}
