package com.lorsatix.mthink.ui.view.dragger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DraggerViewTest {

    private DraggerView dragger;
    private View content;
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        dragger = new DraggerView(activity);
        content = new View(activity);
        content.setClickable(true);
        dragger.addView(content);
        root.addView(dragger, 400, 400);
        dragger.setDraggerPosition(DraggerPosition.TOP);
        dragger.setDraggerCallback(new DraggerCallback() {
            @Override
            public void onOpen() {
                told.add("open");
            }

            @Override
            public void onClose() {
                told.add("close");
            }

            @Override
            public void onDrag(double rate) {
            }
        });
        dragger.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        dragger.layout(0, 0, 400, 400);
    }

    /** A slow drag straight down from y 100 by dy pixels, in small steps, then a pause and release. */
    private void drag(float dy) {
        long time = SystemClock.uptimeMillis();
        dragger.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 100, 0));
        int steps = 20;
        for (int i = 1; i <= steps; i++) {
            time += 50;
            dragger.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 200, 100 + dy * i / steps, 0));
        }
        time += 500;
        dragger.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 200, 100 + dy, 0));
        dragger.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 200, 100 + dy, 0));
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            dragger.computeScroll();
        }
    }

    @Test
    public void contentDraggedDownPastHalfClosesAndAShortDragSnapsBack() {
        drag(120);
        assertEquals(0, content.getTop());
        assertEquals(List.of("open"), told);

        drag(-120);
        assertEquals(0, content.getTop());
        assertEquals(List.of("open"), told);

        drag(260);
        assertEquals(400, content.getTop());
        assertEquals(List.of("open", "close"), told);
    }

    @Test
    public void noDragWhileSlidingIsDisabled() {
        dragger.setSlideEnabled(false);
        drag(260);
        assertEquals(0, content.getTop());
        assertEquals(List.of(), told);
    }
}
