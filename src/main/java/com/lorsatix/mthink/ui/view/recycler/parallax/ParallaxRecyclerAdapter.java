/*
 * Maps adapter positions onto four row kinds in order: header, delegate items, footer, load-more.
 * Non-item rows share a plain FrameLayout holder, into which the single header, footer or
 * load-more view is moved at bind time. Item holders come from the delegate and get click handlers
 * that pass each tap on to the registered listeners. The header's parallax offset is recomputed on
 * every scroll and header bind, and binding the load-more row posts a load request guarded by the
 * loading flag.
 */
package com.lorsatix.mthink.ui.view.recycler.parallax;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A recycler adapter over a list the caller shares with it. Rows are an optional header (which
 * scrolls away at half speed while parallax is on), the items (views made and bound by the
 * delegate, positions counted from the first item), an optional footer and an optional load-more
 * row. When the load-more row is bound while load-more is enabled and no load runs, the load-more
 * listener is asked to load; a load it starts lasts until {@link #completeLoadMore()}.
 */
public class ParallaxRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface AdapterDelegate {
        RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        void onBindViewHolder(RecyclerView.ViewHolder holder, int position);

        int getItemCount();
    }

    public interface ItemClickListener {
        void onItemClick(RecyclerView.ViewHolder holder);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(RecyclerView.ViewHolder holder);
    }

    /** Told when an item row is tapped, with the holder of the item bound to it. */
    public interface ItemBoundListener {
        void onItemBound(RecyclerView.ViewHolder holder);
    }

    /** Told when an item row is tapped, to remove that item. */
    public interface RemoveCallback {
        void onRemove(RecyclerView.ViewHolder holder);
    }

    public interface LoadMoreListener {
        /** @return true when a load was started */
        boolean onLoadMore(RecyclerView recyclerView);
    }

    /**
     * Non-item types are negative so they never equal TYPE_ITEM; the delegate is always asked to
     * create type 0.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = -1;
    private static final int TYPE_FOOTER = -2;
    private static final int TYPE_LOAD_MORE = -3;
    /**
     * Share of the header row's scroll distance applied back as translation: with the row 100 px
     * off the top, the header moves 50 px down.
     */
    private static final float PARALLAX_RATE = 0.5f;

    private final RecyclerView recyclerView;
    /**
     * Held as given, so addItem and removeItem change the caller's list too.
     */
    private final List<T> items;

    private AdapterDelegate delegate;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener longClickListener;
    private ItemBoundListener itemBoundListener;
    private RemoveCallback removeCallback;
    private LoadMoreListener loadMoreListener;
    private RecyclerView.OnScrollListener scrollListener;

    private View headerView;
    private View footerView;
    private View loadMoreView;
    private boolean headerEnabled = true;
    private boolean parallaxEnabled = true;
    private boolean loadMoreEnabled = false;
    /**
     * Set from onLoadMore's return value and cleared only by completeLoadMore; while it is true,
     * binding the load-more row requests nothing.
     */
    private boolean loading = false;

    public ParallaxRecyclerAdapter(RecyclerView recyclerView, List<T> items) {
        this.recyclerView = recyclerView;
        this.items = items;
        // This listener is separate from the one setScrollListener replaces, so changing that one
        // never stops the parallax.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                translateHeader();
            }
        });
    }

    // region Rows //

    private boolean hasHeader() {
        return headerView != null && headerEnabled;
    }

    private int headerCount() {
        return hasHeader() ? 1 : 0;
    }

    private int dataCount() {
        // The delegate's count is used when a delegate is set, otherwise the list size.
        return delegate != null ? delegate.getItemCount() : items.size();
    }

    @Override
    public int getItemCount() {
        // For example, a shown header, 10 items, a footer and a load-more view give 13 rows:
        // header 0, items 1 to 10, footer 11, load-more 12.
        return headerCount() + dataCount() + (footerView != null ? 1 : 0) + (loadMoreView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (hasHeader() && position == 0) {
            return TYPE_HEADER;
        }
        // Shifts past the header so index counts from the first item.
        int index = position - headerCount();
        if (index < dataCount()) {
            return TYPE_ITEM;
        }
        if (footerView != null && index == dataCount()) {
            return TYPE_FOOTER;
        }
        // Any row after the items and the footer is the load-more row; getItemCount counts such a
        // row only when a load-more view is set.
        return TYPE_LOAD_MORE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One holder layout serves header, footer and load-more, because attach fills it at bind
        // time; it spans the full width, with height taken from the view placed in it.
        if (viewType != TYPE_ITEM) {
            FrameLayout holderView = new FrameLayout(parent.getContext());
            holderView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(holderView) {
            };
        }
        // Only item rows reach the delegate, so a delegate must be set before any item row is
        // created.
        final RecyclerView.ViewHolder holder = delegate.onCreateViewHolder(parent, viewType);
        // Wired once per holder, not per bind; all three listeners run in this order on one tap.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder);
                }
                if (itemBoundListener != null) {
                    itemBoundListener.onItemBound(holder);
                }
                if (removeCallback != null) {
                    removeCallback.onRemove(holder);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false when no listener is set leaves the long press unconsumed.
                if (longClickListener == null) {
                    return false;
                }
                longClickListener.onItemLongClick(holder);
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case TYPE_HEADER:
                // Translates right after attaching so a rebound header row gets its offset without
                // waiting for a scroll.
                attach((ViewGroup) holder.itemView, headerView);
                translateHeader();
                break;
            case TYPE_FOOTER:
                attach((ViewGroup) holder.itemView, footerView);
                break;
            case TYPE_LOAD_MORE:
                attach((ViewGroup) holder.itemView, loadMoreView);
                // The load-more row sits last, so binding it means the list has reached its end.
                requestLoadMore();
                break;
            default:
                // Converts the adapter position to an item index; with a header, position 3 is
                // item 2.
                delegate.onBindViewHolder(holder, position - headerCount());
                break;
        }
    }

    /** Moves a single-instance row view into the holder bound to show it. */
    private static void attach(ViewGroup holderView, View view) {
        // A view can have only one parent, so it is detached from whichever holder showed it last;
        // returning early when it is already in place skips a needless remove and add on rebind.
        ViewParent parent = view.getParent();
        if (parent == holderView) {
            return;
        }
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        holderView.removeAllViews();
        // Keeps any layout params the view already has; otherwise it fills the width and wraps its
        // height.
        if (view.getLayoutParams() != null) {
            holderView.addView(view);
        } else {
            holderView.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Shifts the header down by half of how far its row has scrolled off the top. */
    private void translateHeader() {
        if (headerView == null) {
            return;
        }
        // The header's parent is the holder FrameLayout, which is the row; the check that the
        // row's parent is this recycler view skips a header that is not shown in a row of it.
        View row = (View) headerView.getParent();
        float offset = 0;
        // row.getTop() is negative only once the row has started scrolling off the top; in every
        // other case, or with parallax off, the offset goes back to 0.
        if (parallaxEnabled && row != null && row.getParent() == recyclerView && row.getTop() < 0) {
            // For example, a top of -120 gives a translation of 60.
            offset = -row.getTop() * PARALLAX_RATE;
        }
        headerView.setTranslationY(offset);
    }

    private void requestLoadMore() {
        if (!loadMoreEnabled || loading || loadMoreListener == null) {
            return;
        }
        // Posted so onLoadMore does not run inside the bind pass, where RecyclerView rejects
        // adapter changes. The conditions are checked again when the runnable runs, since they can
        // change before then.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (loadMoreEnabled && !loading && loadMoreListener != null) {
                    // A listener returning false leaves loading false, so the next bind of the row
                    // asks again.
                    loading = loadMoreListener.onLoadMore(recyclerView);
                }
            }
        });
    }
    // endregion //

    // region Data //

    public void addItem(T item) {
        items.add(item);
        // Converts the new last list index to an adapter position: with a header and 5 items after
        // adding, position 5.
        notifyItemInserted(headerCount() + items.size() - 1);
    }

    public void addItem(T item, int position) {
        items.add(position, item);
        // position is a list index; adding headerCount turns it into an adapter position.
        notifyItemInserted(headerCount() + position);
    }

    public void removeItem(T item) {
        // indexOf matches with equals, so the first equal item is removed; an item not in the list
        // is ignored.
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(headerCount() + index);
        }
    }
    // endregion //

    // region Settings //

    public void setAdapterDelegate(AdapterDelegate delegate) {
        this.delegate = delegate;
        // Full refresh, since counts and item holders now come from the new delegate.
        notifyDataSetChanged();
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyDataSetChanged();
    }

    /** While disabled, the header (if any) has no row. */
    public void setHeaderEnabled(boolean enabled) {
        this.headerEnabled = enabled;
        notifyDataSetChanged();
    }

    public void setParallaxEnabled(boolean enabled) {
        this.parallaxEnabled = enabled;
        // Needs no rebind: the current header is re-translated at once, back to 0 when disabled.
        translateHeader();
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
        notifyDataSetChanged();
    }

    /** Adds the load-more row and listener, and enables load-more. */
    public void setLoadMoreView(View view, LoadMoreListener listener) {
        this.loadMoreView = view;
        this.loadMoreListener = listener;
        this.loadMoreEnabled = true;
        notifyDataSetChanged();
    }

    public void setLoadMoreEnabled(boolean enabled) {
        // Only gates future requests; the row stays shown and a load already running still needs
        // completeLoadMore.
        this.loadMoreEnabled = enabled;
    }

    /** Ends the running load, so the next bind of the load-more row may start another. */
    public void completeLoadMore() {
        // Triggers no rebind, so a load-more row already on screen requests nothing until it is
        // bound again.
        loading = false;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setLongClickListener(ItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setItemBoundListener(ItemBoundListener listener) {
        this.itemBoundListener = listener;
    }

    public void setRemoveCallback(RemoveCallback callback) {
        this.removeCallback = callback;
    }

    /** Puts this listener on the recycler view in place of the one set before. */
    public void setScrollListener(RecyclerView.OnScrollListener listener) {
        // Removes only the listener this method added earlier; the constructor's parallax listener
        // stays.
        if (scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        scrollListener = listener;
        if (listener != null) {
            recyclerView.addOnScrollListener(listener);
        }
    }
    // endregion //

    // region State //

    /** True when the list cannot scroll further up. */
    public boolean isAtTop() {
        // -1 asks about scrolling towards the first row.
        return !recyclerView.canScrollVertically(-1);
    }

    /** True when the list cannot scroll further down. */
    public boolean isAtBottom() {
        return !recyclerView.canScrollVertically(1);
    }
    // endregion //
}
