package com.lorsatix.mthink.ui.view.expandable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lorsatix.mthink.hywu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemExpandableLayoutTest {

    @Test
    public void memberRowShowsItsButtonsOnlyWhileExpandedAndExpandable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        View row = LayoutInflater.from(activity).inflate(R.layout.item_list_member_group_expandable, root, false);
        root.addView(row);
        ItemExpandableLayout layout = (ItemExpandableLayout) row.findViewWithTag(ItemExpandableLayout.class.getName());
        View content = layout.getContentLayout();
        assertNotNull(content.findViewById(R.id.btn_leader));
        assertEquals(View.GONE, content.getVisibility());

        layout.expand();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layout.isExpanded());
        assertEquals(View.VISIBLE, content.getVisibility());

        layout.collapse();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(layout.isExpanded());
        assertEquals(View.GONE, content.getVisibility());

        layout.setEnableExpandable(false);
        layout.expand();
        assertFalse(layout.isExpanded());
        assertEquals(View.GONE, content.getVisibility());

        layout.setEnableExpandable(true);
        layout.expand();
        layout.collapseImmediately();
        assertFalse(layout.isExpanded());
        assertEquals(View.GONE, content.getVisibility());
    }
}
