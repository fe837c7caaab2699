package com.lorsatix.mthink.ui.view.stickylist;

/**
 * The adapter type of se.emilsjolander:stickylistheaders under the name the app imports.
 */
public interface StickyListHeadersAdapter extends se.emilsjolander.stickylistheaders.StickyListHeadersAdapter {
}
