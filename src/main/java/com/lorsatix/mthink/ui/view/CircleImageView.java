/*
 * Adds two conveniences on top of the library view: a border colour taken from a colour resource,
 * and the current image read back as a bitmap, rendered from non-bitmap drawables when needed.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * The circular image view of de.hdodenhof:circleimageview, with the two members the app calls
 * that the library lacks.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBorderColorResource(int colorRes) {
        // The id is resolved through the view's context resources before it reaches the library's
        // setter, which takes a colour value, not an id.
        setBorderColor(getContext().getResources().getColor(colorRes));
    }

    /**
     * The bitmap shown: a bitmap drawable's own bitmap, any other drawable drawn into a new one at
     * its own size (or the view's when it has none). Null without a drawable or any size.
     */
    public Bitmap getImageBitmap() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            // Returns the drawable's own bitmap object, not a copy.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A non-positive intrinsic size, as a plain colour drawable reports, falls back to the
        // view size; such a drawable in a view not yet laid out gives 0×0 and so null.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
