/*
 * A GridView whose adapter holds a plain list and asks the grid's current view provider for each
 * cell; the provider is looked up at every getView, so it can be set before or after the adapter
 * exists.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.List;

import ui.adapter.ListAdapterBase;
import ui.adapter.ListAdapterBase.ViewProvider;

/**
 * The grid twin of {@link UiListView}: its data adapter takes each cell view from the view
 * provider set on the grid.
 */
public class UiGridView extends GridView {

    private ViewProvider viewListener = null;

    public UiGridView(Context context) {
        super(context);
    }

    public UiGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnGetListViewEventListener(ViewProvider listener) {
        viewListener = listener;
    }

    /**
     * An adapter over {@code items} (kept by reference, so the caller's changes show after
     * notifyDataSetChanged).
     */
    public ListAdapterBase createAdapter(Context context, List<?> items) {
        // Builds the adapter around the given list without installing it; the caller still sets it
        // on the grid.
        return new GridDataAdapter(items);
    }

    public class GridDataAdapter extends ListAdapterBase {
        private List<?> items;

        public GridDataAdapter(List<?> items) {
            this.items = items;
        }

        @Override
        public void setItems(List<?> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when items move.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With no provider, the recycled view is returned as is, possibly null.
            return viewListener != null ? viewListener.createView(this, position, convertView, parent) : convertView;
        }
    }
}
