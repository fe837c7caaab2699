package com.lorsatix.mthink.ui.view.sortlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ui.adapter.ListAdapterBase;

@RunWith(RobolectricTestRunner.class)
public class DragSortListViewTest {

    @Test
    public void droppedRowMovesInTheSharedListAndKeepsItsCheck() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> groups = new ArrayList<>(Arrays.asList("A", "B", "C"));
        final DragSortListView listView = new DragSortListView(activity, 1);
        listView.setHeightCollapsed(1);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        final DragSortListView.DragSortAdapter<String> adapter = new DragSortListView.DragSortAdapter<>(activity, groups);
        adapter.setViewProvider(new ListAdapterBase.ViewProvider() {
            @Override
            public View createView(ListAdapter listAdapter, int position, View convertView, ViewGroup parent) {
                TextView row = new TextView(parent.getContext());
                row.setText((String) listAdapter.getItem(position));
                return row;
            }
        });
        listView.setAdapter(adapter);
        DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                String group = adapter.getItem(from);
                adapter.remove(group);
                adapter.insert(group, to);
                listView.moveItem(from, to);
            }
        };
        listView.setDropListener(dropListener);
        listView.setItemChecked(0, true);

        // As the list calls it when a drag of row 0 ends on row 2.
        dropListener.drop(0, 2);

        assertEquals(Arrays.asList("B", "C", "A"), groups);
        assertTrue(listView.isItemChecked(2));
        assertFalse(listView.isItemChecked(0));
        assertEquals("B", ((TextView) adapter.getView(0, null, listView)).getText().toString());
    }
}
