package com.lorsatix.mthink.ui.view.material.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lorsatix.mthink.hywu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaterialWidgetsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void switchFromSettingsRowTellsItsListenerWithTheAppType() {
        View row = LayoutInflater.from(activity).inflate(R.layout.item_list_setting, null);
        final Switch itemSwitch = row.findViewById(R.id.item_switch);
        final Object[] told = new Object[2];
        itemSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                told[0] = view;
                told[1] = checked;
            }
        });

        itemSwitch.setChecked(true);

        assertSame(itemSwitch, told[0]);
        assertEquals(true, told[1]);
        assertTrue(itemSwitch.isChecked());
    }

    @Test
    public void snackBarActionReachesListenerWithTheBarAndItsError() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        final SnackBar bar = new SnackBar(activity);
        root.addView(bar);
        final int[] told = new int[1];
        bar.applyStyle(R.style.Material_Widget_SnackBar_Mobile_Single);
        bar.setMessage(R.string.error_network_not_available);
        bar.setActionText(R.string.action_retry);
        bar.setActionListener(new SnackBar.SnackBarActionListener() {
            @Override
            public void onAction(SnackBar snackBar, int actionId) {
                assertSame(bar, snackBar);
                told[0] = snackBar.getError();
            }
        });
        bar.setError(40104);
        bar.show();

        View action = findActionView(bar);
        action.performClick();

        assertEquals(40104, told[0]);
    }

    /** The clickable child of the bar: its action button. */
    private static View findActionView(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.isClickable()) {
                return child;
            }
        }
        throw new AssertionError("no action view");
    }
}
