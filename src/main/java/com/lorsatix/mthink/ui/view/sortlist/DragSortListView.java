/*
 * Adapts the drag-sort library's list for use without XML. One constructor wires up a touch
 * controller, setHeightCollapsed writes a setting the library otherwise takes only from
 * attributes, and moveItem is narrowed to moving check state. DragSortAdapter supplies the rows,
 * building each through a ListAdapterBase.ViewProvider set after construction.
 */
package com.lorsatix.mthink.ui.view.sortlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mobeta.android.dslv.DragSortController;

import java.lang.reflect.Field;
import java.util.List;

import ui.adapter.ListAdapterBase;

/**
 * The drag-and-drop list of asia.ivity.android:drag-sort-listview, built in code with the id of
 * the row view that starts a drag, and an array adapter whose rows come from a view provider.
 */
public class DragSortListView extends com.mobeta.android.dslv.DragSortListView {

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A press on the row child with {@code dragHandleId} starts a drag (while dragging is
     * enabled); rows are only sorted, never removed by a fling.
     */
    public DragSortListView(Context context, int dragHandleId) {
        super(context, null);
        // ON_DOWN starts the drag as soon as the handle is pressed; FLING_REMOVE is named only as
        // the remove mode, and removal is switched off just below.
        DragSortController controller = new DragSortController(this, dragHandleId,
                DragSortController.ON_DOWN, DragSortController.FLING_REMOVE);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        // The same controller serves as float view manager and as touch listener, so both
        // registrations point at it.
        setFloatViewManager(controller);
        setOnTouchListener(controller);
    }

    /**
     * Height in pixels (at least 1) of the gap left where the dragged row was. The library reads
     * it only from XML attributes, so its field is set here.
     */
    public void setHeightCollapsed(int height) {
        try {
            // Looked up on the library class, where the field is declared, not on this subclass; a
            // missing field or refused access surfaces as IllegalStateException.
            Field field = com.mobeta.android.dslv.DragSortListView.class.getDeclaredField("mItemHeightCollapsed");
            field.setAccessible(true);
            field.setInt(this, Math.max(1, height));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Called by a drop listener once its adapter has moved the row at {@code from} to {@code to}:
     * moves the list's checked rows along. (The library's moveItem instead asks the drop listener
     * to move the row, which from inside a drop listener would call it again without end.)
     */
    @Override
    public void moveItem(int from, int to) {
        moveCheckState(from, to);
    }

    /**
     * An array adapter over the caller's list (changes to it write through); each row view comes
     * from the view provider.
     */
    public static class DragSortAdapter<T> extends ArrayAdapter<T> {

        private ListAdapterBase.ViewProvider viewProvider;

        public DragSortAdapter(Context context, List<T> items) {
            // Resource id 0 is never inflated by this class, since getView below builds every row
            // itself.
            super(context, 0, items);
        }

        public void setViewProvider(ListAdapterBase.ViewProvider viewProvider) {
            this.viewProvider = viewProvider;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // setViewProvider must have been called before the list asks for its first row; the
            // provider gets this adapter so it can read the item at position.
            return viewProvider.createView(this, position, convertView, parent);
        }
    }
}
