package com.lorsatix.mthink.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    /** Where the bitmap is drawn in the view. */
    private static RectF shown(TouchImageView view, Bitmap bitmap) {
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        view.getImageMatrix().mapRect(rect);
        return rect;
    }

    @Test
    public void photoFitsThenZoomsAboutAPointAndPansWithoutLeavingGaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TouchImageView view = new TouchImageView(activity);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);

        view.setBitmap(bitmap, true);
        assertEquals(1f, view.getScale(), 0.001f);
        assertEquals(new RectF(0, 50, 200, 150), shown(view, bitmap));

        // The point under (50, 100) stays there.
        view.zoomToPoint(2f, 50, 100);
        assertEquals(2f, view.getScale(), 0.001f);
        assertEquals(new RectF(-50, 0, 350, 200), shown(view, bitmap));

        // Panning right stops at the left edge; the 200 px high image stays centred vertically.
        view.panBy(500, 40);
        assertEquals(new RectF(0, 0, 400, 200), shown(view, bitmap));

        view.setScale(1f);
        assertEquals(new RectF(0, 50, 200, 150), shown(view, bitmap));
    }
}
