package com.lorsatix.mthink.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DrawerPopLayoutTest {

    private DrawerPopLayout drawer;
    private int outsideClicks;

    private void gesture(float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        drawer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, fromY, 0));
        for (int i = 1; i <= 20; i++) {
            time += 50;
            drawer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 200, fromY + (toY - fromY) * i / 20, 0));
        }
        time += 500;
        drawer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 200, toY, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 200, toY, 0));
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void panelRestsPartOpenOpensFullyAndAnOutsideTapOrDragDownCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        drawer = new DrawerPopLayout(activity);
        View panel = new View(activity);
        panel.setClickable(true);
        drawer.addView(panel);
        root.addView(drawer, 400, 400);
        drawer.setOnClickOutsideListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outsideClicks++;
            }
        });
        drawer.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 400, 400);
        assertEquals(160, drawer.getTopOffset());

        gesture(50, 50);
        assertEquals(1, outsideClicks);

        gesture(300, 100);
        assertEquals(0, drawer.getTopOffset());
        assertEquals(1, outsideClicks);

        gesture(40, 399);
        assertEquals(400, drawer.getTopOffset());
        assertEquals(2, outsideClicks);
    }
}
