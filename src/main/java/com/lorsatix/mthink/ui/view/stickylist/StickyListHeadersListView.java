/*
 * Narrows the sticky-header list's listener types: the nested interfaces mirror the library's but
 * hand over the list as this subclass. Each setter wraps the app's listener in a library listener
 * that forwards every call, and passes null on to clear the library's listener.
 */
package com.lorsatix.mthink.ui.view.stickylist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sticky-header list of se.emilsjolander:stickylistheaders. Its header listeners are told
 * about this class, so the app's listeners take this type.
 */
public class StickyListHeadersListView extends se.emilsjolander.stickylistheaders.StickyListHeadersListView {

    public interface OnStickyHeaderChangedListener {
        void onStickyHeaderChanged(StickyListHeadersListView listView, View header, int position, long headerId);
    }

    public interface OnStickyHeaderOffsetChangedListener {
        void onStickyHeaderOffsetChanged(StickyListHeadersListView listView, View header, int offset);
    }

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStickyHeaderChangedListener(final OnStickyHeaderChangedListener listener) {
        // This overloads rather than overrides the library setter, since the parameter type
        // differs, so a library-typed listener still reaches the library's own method. Setting
        // again replaces the previous wrapper.
        super.setOnStickyHeaderChangedListener(listener == null ? null
                : new se.emilsjolander.stickylistheaders.StickyListHeadersListView.OnStickyHeaderChangedListener() {
            @Override
            public void onStickyHeaderChanged(se.emilsjolander.stickylistheaders.StickyListHeadersListView l,
                                              View header, int position, long headerId) {
                // The library's l is not used; the outer instance is passed so the listener
                // receives this type without a cast.
                listener.onStickyHeaderChanged(StickyListHeadersListView.this, header, position, headerId);
            }
        });
    }

    public void setOnStickyHeaderOffsetChangedListener(final OnStickyHeaderOffsetChangedListener listener) {
        super.setOnStickyHeaderOffsetChangedListener(listener == null ? null
                : new se.emilsjolander.stickylistheaders.StickyListHeadersListView.OnStickyHeaderOffsetChangedListener() {
            @Override
            public void onStickyHeaderOffsetChanged(se.emilsjolander.stickylistheaders.StickyListHeadersListView l,
                                                    View header, int offset) {
                // Same forwarding as above, for changes in the header's offset.
                listener.onStickyHeaderOffsetChanged(StickyListHeadersListView.this, header, offset);
            }
        });
    }
}
