/*
 * Shows feed items that match the text typed in the hosting search screen and keeps that list up
 * to date. Search text arrives through setSubtitle: text under two characters clears the list,
 * while longer text is stored and passed to the adapter's filter. The filter runs the store's
 * searchFeeds on a worker thread, and SearchFeedAdapter binds each cursor row, highlighting the
 * keyword in the writer name, title and content. The fragment registers with ChatConnection in
 * onCreate and unregisters in onDestroy, and its feed insert and remove callbacks pass the stored
 * keyword back to setSubtitle. Tapping a row opens the feed detail with the keyword, and tapping a
 * photo opens the writer's profile.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.profile.BackgroundTask;
import app.profile.ChatConnection;
import app.profile.ProfileViewer;
import app.settings.AppConfig;
import app.util.AppUtils;
import app.util.DisplayUtils;
import app.http.ServerApis;
import debug.Logger;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.UiListView;

public class SearchFeedFragment extends TitledFragment {

    private LoadState m_loadingFooter = null;
    private LayoutInflater m_inflater = null;
    private SearchActivity m_activity = null;
    private UiListView m_listView = null;
    private SearchFeedAdapter m_searchAdapter = null;
    private View m_loadingLayout = null;
    /**
     * Shared store singleton, used both for the feed search and for user lookups when a photo is
     * tapped.
     */
    private TTTalkContent.ContentStore m_database = TTTalkContent.ContentStore.getInstance();
    private ChatConnection m_chatConnection = null;
    /**
     * Bitmaps for the profile viewer, keyed by writer id; cleared in onDestroy.
     */
    private ImageLoader.BitmapPool m_profileCache = new ImageLoader.BitmapPool();
    private RequestManager m_glide = null;
    /**
     * Last search text of two or more characters; reused for highlighting, for reruns after feed
     * changes and for the detail screen.
     */
    private String m_searchKeyword = null;
    /**
     * Fixed reference time for relative timestamps, so every row is measured against the
     * fragment's creation rather than the moment it was bound.
     */
    private long m_createdTime = 0;


    public static SearchFeedFragment newInstance() {
        SearchFeedFragment fragment = new SearchFeedFragment();
        return fragment;
    }

    public SearchFeedFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a SearchActivity, or this cast throws.
        m_activity = (SearchActivity)getActivity();
        m_glide = ImageLoader.requestManagerFor(this);
        m_createdTime = System.currentTimeMillis();
        m_chatConnection = ChatConnection.getInstance(m_activity);
        // Paired with unregisterListener in onDestroy.
        m_chatConnection.registerListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.search_feed_fragment, container, false);
        m_inflater = inflater;
        // Inflated without a parent because setSubtitle and the query callback add it to and
        // remove it from the list footer.
        m_loadingFooter = (LoadState)inflater.inflate(R.layout.load_state, null);

        ProgressBar progressBar = (ProgressBar)ViewFinder.findChildView(rootView, R.id.loading_progress);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(progressBar.getLayoutParams());
        // Pushes the spinner down by one sixth of the screen height; on a 1920-pixel-high screen
        // that is a 320-pixel top margin.
        params.setMargins(0, DisplayUtils.getScreenHeightPixels(getResources())/6, 0, 0);

        m_loadingLayout = ViewFinder.findChildView(rootView, R.id.layout_loading);
        // INVISIBLE rather than GONE keeps the layout's space reserved while nothing is loading.
        m_loadingLayout.setVisibility(View.INVISIBLE);
        m_listView = (UiListView)ViewFinder.findChildView(rootView, R.id.list_view);
        m_listView.setOnItemClickListener(m_itemClickListener);
        // The list stays hidden until the first setSubtitle call creates the adapter.
        m_listView.setVisibility(View.GONE);
        m_listView.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
                // Any drag or fling hides the soft keyboard; reaching idle does nothing.
                if (scrollState != android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    m_activity.hideSoftInput();
                }
            }

            @Override
            public void onScroll(android.widget.AbsListView view, int i, int i1, int i2) {
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        m_chatConnection.unregisterListener(this);
        if(m_searchAdapter != null) {
            // Passing null through changeCursor closes the current result cursor.
            m_searchAdapter.updateCursor(null);
        }
        // Relies on onCreateView having run, since m_listView is only assigned there.
        m_listView.setAdapter(null);
        m_profileCache.clear();
    }

    @Override
    public void setSubtitle(CharSequence subTitle) {
        try {
            // The adapter is created lazily on the first search text, starting with no cursor, and
            // the list is made visible at the same time.
            if(m_searchAdapter == null) {
                if(m_listView.getVisibility() != View.VISIBLE) {
                    m_listView.setVisibility(View.VISIBLE);
                }
                m_searchAdapter = new SearchFeedAdapter(m_activity, R.layout.item_list_search_feed, null);
                m_listView.setAdapter(m_searchAdapter);
            }
            // "a" clears the results and the footer, while "ab" starts a search.
            if(subTitle.length() < 2) {
                m_searchAdapter.updateCursor(null);
                if(m_listView.getFooterViewsCount() > 0) {
                    m_listView.removeFooterView(m_loadingFooter);
                }
            } else {
                m_searchKeyword = subTitle.toString();
                showLoading();
                // CursorAdapter's filter calls runQueryOnBackgroundThread on a worker thread, then
                // installs the returned cursor with changeCursor on the UI thread.
                m_searchAdapter.getFilter().filter(m_searchKeyword);
                if(m_listView.getFooterViewsCount() == 0) {
                    // The footer is added once and shows the empty-search state; it is removed
                    // only when a query returns rows or the text gets too short.
                    m_listView.addFooterView(m_loadingFooter);
                    m_loadingFooter.showEmptySearch();

                }
            }
        } catch (Exception e) {
            Logger.e("SearchFeedFragment","search - Exception=[" + e.getMessage() + "]", e);
        }

    }

    private void showLoading() {
        if(m_loadingLayout.getVisibility() != View.VISIBLE) {
            m_loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        m_loadingLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onFeedInserted(BackgroundTask.TaskExecutor sender, TTTalkContent.FeedItem feedItem) {
        // Feed callbacks can arrive after the fragment is detached, when views and resources can
        // no longer be used.
        if(!isAdded()) return;
        setSubtitle(m_searchKeyword);
    }

    @Override
    public void onFeedRemoved(BackgroundTask.TaskExecutor sender, TTTalkContent.FeedItem feedItem) {
        if(!isAdded()) return;
        setSubtitle(m_searchKeyword);
    }

    private class SearchFeedAdapter extends ResourceCursorAdapter {

        public SearchFeedAdapter(Activity activity, int layout, Cursor c) {
            // The false argument turns off automatic requery, so changes to the data show up only
            // through the feed callbacks rerunning the search.
            super(activity, layout, c, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The tag is the holder that newView attached to every row view.
            FeedViewHolder viewHolder = (FeedViewHolder)view.getTag();
            TTTalkContent.FeedItem item = TTTalkContent.fromCursor(cursor, TTTalkContent.FeedRowType.class);
            // Stored so that the item click listener can read this row's feed from the holder.
            viewHolder.feed = item;
            Resources res = getResources();
            TTTalkContent.FeedRecipient recipient;
            // A new listener is set on each bind so that it captures this row's item; the user
            // lookup and bitmap lookup happen at click time, and the profile opens only if both
            // return non-null.
            viewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CircleImageView photoView = (CircleImageView)view;
                    TTTalkContent.UserInfo userInfo = m_database.getUserInfo(item.writerId);
                    if(userInfo != null) {
                        Bitmap originBitmap = m_profileCache.getOrCreateBitmap(item.writerId, photoView);
                        if(originBitmap != null) {
                            ProfileViewer profileViewer = ProfileViewer.getInstance();
                            profileViewer.attach(m_activity);
                            profileViewer.openProfile(m_glide, photoView, originBitmap, userInfo);
                        }
                    }
                }
            });
            ImageLoader.displayUserThumb(m_glide, ServerApis.resolveUrl(item.writerPhotoUrl), viewHolder.photoView);
            int recipientCount = item.recipients.size();
            // The first recipient's name is used, falling back to the unknown-user string. When
            // auto-save is enabled and the recipient's type is 0, that name is replaced by one
            // built from the stored user info if the store has an entry.
            if (recipientCount > 0) {
                recipient = item.getFirstRecipient();
                String displayName;
                if (!TextUtils.isEmpty(recipient.name)) {
                    displayName = recipient.name;
                } else {
                    displayName = res.getString(R.string.user_unknown);
                }
                if(AppConfig.UserSettings.isAutoSaveEnabled()) {
                    if (recipient.type == 0) {
                        TTTalkContent.UserInfo firendInfo = TTTalkContent.ContentStore.getInstance().getUserInfo(recipient.userId);
                        if (firendInfo != null) {
                            displayName = AppUtils.buildDisplayName(firendInfo.name, firendInfo.nickName);
                        }
                    }
                }
                if(recipientCount == 1) {
                    viewHolder.recipientText.setText(displayName);
                } else {
                    // With three recipients, this formats the first recipient's display name
                    // together with the number 2 for the others.
                    viewHolder.recipientText.setText(res.getString(R.string.recipient_display_name, displayName, (recipientCount - 1)));
                }
            } else {
                viewHolder.recipientText.setText("");
                Logger.w("SearchFeedFragment","onBindViewHolder - recpts is 0");
            }
            // A non-empty writer name is shown with the keyword highlighted; otherwise the
            // unknown-user string is shown.
            if (!TextUtils.isEmpty(item.getWriterName())) {
                viewHolder.nameText.setText(AppUtils.highlightKeyword(m_searchKeyword, item.getWriterName()));
            } else {
                viewHolder.nameText.setText(!TextUtils.isEmpty(item.getWriterName()) ? item.getWriterName() : res.getString(R.string.user_unknown));
            }
            viewHolder.dateTimeText.setText(AppUtils.formatRelativeTime(m_activity, item.createdTime, m_createdTime));
            viewHolder.bookmarkIcon.setVisibility(item.bookmarked ? View.VISIBLE : View.INVISIBLE);
            if(!TextUtils.isEmpty(item.title)) {
                viewHolder.titleText.setVisibility(View.VISIBLE);
                viewHolder.titleText.setText(AppUtils.highlightKeyword(m_searchKeyword, item.title));
            } else {
                viewHolder.titleText.setVisibility(View.GONE);
            }
            String content;
            // item.content only decides whether text is shown; the text that gets highlighted is
            // taken from the cursor.
            if (!TextUtils.isEmpty(item.content)) {
                // the full content text is read straight from the cursor's column 8
                content = cursor.getString(8);
                viewHolder.contentText.setText(AppUtils.highlightKeywordExcerpt(m_searchKeyword,content, 640));
            } else {
                viewHolder.contentText.setText("");
            }
            // The file icon and the count are shown or hidden together; for example, three
            // attached files display "3".
            if (item.hasAttachedFiles()) {
                viewHolder.attachFileIcon.setVisibility(View.VISIBLE);
                viewHolder.attachFileCount.setVisibility(View.VISIBLE);
                viewHolder.attachFileCount.setText(Integer.toString(item.getAttachedFileCount()));
            } else {
                viewHolder.attachFileIcon.setVisibility(View.GONE);
                viewHolder.attachFileCount.setVisibility(View.GONE);
            }
            // Location and calendar icons use GONE, so the row collapses the space of any icon
            // that is missing.
            viewHolder.attachLocationIcon.setVisibility(item.hasLocation() ? View.VISIBLE : View.GONE);
            viewHolder.attachCalendarIcon.setVisibility(item.hasCalendar() ? View.VISIBLE : View.GONE);
            item.hasAttachedImage();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The superclass inflates the layout given to the constructor; the manual inflate is a
            // fallback for a null result.
            View itemView = super.newView(context, cursor, parent);
            if(itemView == null) {
                itemView = m_inflater.inflate(R.layout.item_list_search_feed, null);
            }
            // A holder is created once per inflated view and reused each time ListView recycles
            // that view into bindView.
            itemView.setTag(new FeedViewHolder(itemView));
            return itemView;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence filter) {
            // A detached fragment gets no cursor, so the adapter is left with an empty result.
            if(!isAdded()) {
                return null;
            }
            String fixedFilter;
            // A null filter is turned into an empty string before searchFeeds is called.
            if(filter == null) {
                fixedFilter = "";
            } else {
                fixedFilter = filter.toString();
            }
            final Cursor result = m_database.searchFeeds(fixedFilter);
            // This method runs on a worker thread, so the view updates are posted to the UI
            // thread. The spinner is always hidden there, but the empty-search footer is removed
            // only when the result has rows, so an empty result keeps it visible.
            TTTalkApplication.UiThreadPoster.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                    hideLoading();
                    if(result.getCount() > 0) {
                        if(m_listView.getFooterViewsCount() > 0) {
                            m_listView.removeFooterView(m_loadingFooter);
                        }
                    }
                }
            });
            return result;
        }

        /**
         * changeCursor closes the previous cursor; the method always returns true.
         */
        public boolean updateCursor(Cursor cursor) {
            changeCursor(cursor);
            return true;
        }
    }

    /**
     * Used only as the row view's tag, so each row's child views are looked up once instead of on
     * every bind.
     */
    private static class FeedViewHolder extends RecyclerView.ViewHolder {
        public TTTalkContent.FeedItem feed = null;
        public CircleImageView photoView;
        public TextView nameText;
        public TextView recipientText;
        public TextView dateTimeText;
        public TextView titleText;
        public TextView contentText;
        public View bookmarkIcon;
        public View attachFileIcon;
        public TextView attachFileCount;
        public View attachLocationIcon;
        public View attachCalendarIcon;

        public FeedViewHolder(View itemView) {
            super(itemView);
            photoView = (CircleImageView)ViewFinder.findChildView(itemView, R.id.user_photo_image);
            nameText = (TextView)ViewFinder.findChildView(itemView, R.id.user_name_text);
            recipientText = (TextView)ViewFinder.findChildView(itemView, R.id.recipient_text);
            dateTimeText = (TextView)ViewFinder.findChildView(itemView, R.id.datetime_text);
            titleText = (TextView)ViewFinder.findChildView(itemView, R.id.title_text);
            contentText = (TextView)ViewFinder.findChildView(itemView, R.id.content_text);
            bookmarkIcon = ViewFinder.findChildView(itemView, R.id.bookmark_icon);
            attachFileIcon = ViewFinder.findChildView(itemView, R.id.attach_file_icon);
            attachFileCount = (TextView)ViewFinder.findChildView(itemView, R.id.attach_file_count);
            attachLocationIcon = ViewFinder.findChildView(itemView, R.id.attach_location_icon);
            attachCalendarIcon = ViewFinder.findChildView(itemView, R.id.attach_calendar_icon);
        }
    }

    private AdapterView.OnItemClickListener m_itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The keyboard is hidden before anything else, including the early return below.
            hideKeyboard();

            FeedViewHolder feedHolder = (FeedViewHolder) view.getTag();
            // A row without a holder tag, such as the footer, is logged and ignored.
            if (feedHolder == null) {
                Logger.w("SearchFeedFragment","onItemClick - position=" + i + ", holder is NULL Excepton");
                return;
            }
            TTTalkContent.FeedItem item = feedHolder.feed;
            // Opens the detail screen with the feed's type and id plus the current keyword.
            FeedDetailActivity.startSearch(m_activity, item.feedType, item.feedId, m_searchKeyword);
        }
    };
}
