/*
 * Shows chat rooms that match a search word and lets the user open one with that word carried
 * along. Query text arrives through setSubtitle; words of two or more characters go through the
 * cursor adapter's filter, which queries the content store on a background thread and posts back
 * to the UI thread to refresh the list and hide the loading layout. bindView fills each row, and
 * for rooms of type 30 a ThumbComposeTask builds a composite avatar from up to four member
 * thumbnails, caches it in bitmapPool by room id and applies it to the visible row still showing
 * that room. onCreateView must run before setSubtitle, since the list, footer and loading views
 * are assigned there.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.UiListView;

import app.http.ServerApis;
import app.profile.BackgroundTask;
import app.settings.AppConfig;
import app.util.AppUtils;
import app.util.DisplayUtils;
import debug.Logger;

import java.util.ArrayList;

public class SearchChatFragment extends TitledFragment {

    /**
     * Footer view inflated in onCreateView; it is added with the empty-search message when a
     * search starts and removed once a search returns rows or the query becomes too short.
     */
    private LoadState loadState = null;
    private LayoutInflater inflater = null;
    private SearchActivity activity = null;
    private UiListView listView = null;
    private RoomCursorAdapter adapter = null;
    private View loadingLayout = null;

    private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
    /**
     * Cache of composed group avatars keyed by room id: filled in onPostExecute, read in
     * loadGroupThumb, emptied in onDestroy.
     */
    private ImageLoader.BitmapPool bitmapPool = new ImageLoader.BitmapPool();

    private RequestManager requestManager = null;
    /**
     * Holds the last query of at least two characters; a shorter subtitle does not clear it, so
     * highlighting and row clicks keep using the previous word.
     */
    private String searchWord = null;
    /**
     * Set once in onCreate and used as the reference time for every relative date, so dates are
     * measured against when the fragment was created, not when a row is bound.
     */
    private long createdTime = 0L;
    private int thumbWidth = AppConfig.thumbnailWidth;
    /**
     * The composite avatar is square, sized from the configured thumbnail width.
     */
    private int thumbHeight = thumbWidth;
    private BackgroundTask.TaskExecutor taskExecutor = new BackgroundTask.TaskExecutor();

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // 搜索点击连天记录，进入对应的聊天界面
            SearchChatFragment.this.hideKeyboard();

            // Every row built by newView carries a RoomViewHolder tag; a row without a tag is
            // logged and the click ignored.
            RoomViewHolder holder = (RoomViewHolder) view.getTag();
            if (holder == null) {
                Logger.w("SearchChattFragment", "onItemClick - position="
                        + position + ", holder is NULL Excepton");
                return;
            }

            // An empty search word is only logged; the chat screen is still launched with it.
            if (TextUtils.isEmpty(searchWord)) {
                Logger.w("SearchChattFragment", "onItemClick - position=" + position + ", mSearchWord is Empty !!!!");
            }

            TTTalkContent.ChatRoom room = holder.room;
            // TTTalkActivity.lastId is passed through unchanged along with the room id and query.
            ChattActivity.launchWithSearch(activity, room.roomId, searchWord, TTTalkActivity.lastId);
        }
    };

    // pragma mark - Initialize & UI
    private RoomViewHolder findHolderByRoomId(String roomId) {
        // Only rows currently attached to the list are scanned, so a room scrolled off screen
        // yields null and the caller simply skips the update.
        for (int i = 0; i < listView.getChildCount(); ++i) {
            // RoomViewHolder extends RecyclerView.ViewHolder, so this cast covers row tags; the
            // instanceof check then narrows it.
            RecyclerView.ViewHolder tag = (RecyclerView.ViewHolder) listView.getChildAt(i).getTag();
            if (tag instanceof RoomViewHolder) {
                RoomViewHolder holder = (RoomViewHolder) tag;
                if (holder != null && holder.room != null) {
                    // roomId must be non-null here, since equals is called on it.
                    if (roomId.equals(holder.room.roomId)) {
                        return holder;
                    }
                }
            }
        }
        return null;
    }

    private void showLoadingLayout() {
        // Checking first avoids a redundant visibility change when several searches run back to
        // back.
        if (loadingLayout.getVisibility() != View.VISIBLE) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingLayout() {
        // INVISIBLE rather than GONE keeps the loading layout's space in the parent layout.
        loadingLayout.setVisibility(View.INVISIBLE);
    }

    /* 加载群组头像 */
    public void loadGroupThumb(TTTalkContent.ChatRoom room, ImageView imageView) {
        // the bitmap is in cache memeory or not ?
        Bitmap bitmap = bitmapPool.get2(room.roomId);
        // On a cache hit the composite is set at once; on a miss a compose task is started and its
        // result reaches the row later through onPostExecute. Rooms with fewer than two members
        // start no task, leaving the default image shown by bindView.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // Two members are composed side by side; three as one top band plus two bottom
            // squares.
            if (room.getMemberCount() == 2) {
                ArrayList<TTTalkContent.UserInfo> members = room.getMembers();
                new ThumbComposeTask(taskExecutor, room.roomId, members.get(0).thumbPath, members.get(1).thumbPath).doExecute();
            } else if (room.getMemberCount() == 3) {
                ArrayList<TTTalkContent.UserInfo> members = room.getMembers();
                new ThumbComposeTask(taskExecutor, room.roomId, members.get(0).thumbPath, members.get(1).thumbPath, members.get(2).thumbPath).doExecute();
            } else if (room.getMemberCount() >= 4) {
                ArrayList<TTTalkContent.UserInfo> members = room.getMembers();
                new ThumbComposeTask(taskExecutor, room.roomId, members.get(0).thumbPath, members.get(1).thumbPath, members.get(2).thumbPath, members.get(3).thumbPath).doExecute();
            }
        }
    }

    /**
     * Stored as the row view's tag; room links the row back to its data for clicks and for
     * findHolderByRoomId.
     */
    private static class RoomViewHolder extends RecyclerView.ViewHolder {
        public TTTalkContent.ChatRoom room;

        public CircleImageView thumbImage = null;
        public TextView nameText = null;
        public TextView memberCountText = null;
        public TextView dateText = null;
        public TextView messageText = null;

        public RoomViewHolder(View itemView) {
            super(itemView);

            thumbImage = (CircleImageView) ViewFinder.findChildView(itemView, R.id.room_thumb_image);
            nameText = (TextView) ViewFinder.findChildView(itemView, R.id.room_name_text);
            memberCountText = (TextView) ViewFinder.findChildView(itemView, R.id.member_count_text);
            dateText = (TextView) ViewFinder.findChildView(itemView, R.id.date_text);
            messageText = (TextView) ViewFinder.findChildView(itemView, R.id.message_text);
        }
    }


    private class RoomCursorAdapter extends ResourceCursorAdapter {
        public RoomCursorAdapter(Activity activity, int layout, Cursor cursor) {
            // The last argument turns off automatic requery; new results arrive only through the
            // filter or updateCursor.
            super(activity, layout, cursor, false);
        }


        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The tag was attached in newView, so holder is non-null for rows created by this
            // adapter.
            RoomViewHolder holder = (RoomViewHolder) view.getTag();
            TTTalkContent.ChatRoom room = TTTalkContent.fromCursor(cursor, TTTalkContent.ChatRoom.class);
            holder.room = room;

            // Type 10 shows the group's own thumbnail, type 30 a composite of members; any other
            // type is handled by member count below.
            if (room.type == 10) {
                TTTalkContent.GroupInfo ginfo = room.getGroupInfo();
                String imageUri = ginfo != null ? ginfo.thumbPath : null;
                ImageLoader.displayGroupThumb(requestManager, ServerApis.resolveUrl(imageUri), holder.thumbImage);
            } else if (room.type == 30) {
                // The default image is set first so a recycled row never keeps another room's
                // avatar while the composite is built.
                ImageLoader.displayResource(requestManager, R.drawable.default_group_thumb, holder.thumbImage);
                loadGroupThumb(room, holder.thumbImage);
            } else if (room.getMemberCount() == 1) {
                TTTalkContent.UserInfo uinfo = room.getMembers().get(0);
                String imageUri = uinfo != null ? uinfo.thumbPath : null;
                ImageLoader.displayUserThumb(requestManager, ServerApis.resolveUrl(imageUri), holder.thumbImage);
            } else if (room.getMemberCount() == 0) {
                ImageLoader.displayResource(requestManager, R.drawable.default_user_thumb, holder.thumbImage);
            } else {
                Logger.w("SearchChattFragment", "onBindViewHolder - [NEVER GET HERE] room is 1VS1 but sizeMember is not 1, sizeMemeber=" + room.getMemberCount());
                ImageLoader.displayResource(requestManager, R.drawable.default_group_thumb, holder.thumbImage);
            }

            // The last message time is used only when there is a message and a non-zero time;
            // otherwise the room's creation time is shown.
            if (!TextUtils.isEmpty(room.lastMessage) && room.lastMessageTime != 0) {
                holder.dateText.setText(AppUtils.formatRelativeTime(activity, room.lastMessageTime, createdTime));
            } else {
                holder.dateText.setText(AppUtils.formatRelativeTime(activity, room.createdTime, createdTime));
            }

            // The count badge appears only for more than one member, e.g. "3"; single and empty
            // rooms hide it.
            if (room.getMemberCount() > 1) {
                holder.memberCountText.setVisibility(View.VISIBLE);
                holder.memberCountText.setText(Integer.toString(room.getMemberCount()));
            } else {
                holder.memberCountText.setVisibility(View.GONE);
            }

            holder.nameText.setText(room.getDisplayName(activity));
            holder.nameText.requestLayout();
            // A null last message shows as empty text; otherwise the search word is highlighted
            // within it.
            holder.messageText.setText(room.lastMessage == null ? "" : AppUtils.highlightText(searchWord, room.lastMessage, 640));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // super.newView inflates the layout given to the constructor; the fallback inflates
            // the same layout without a parent.
            View view = super.newView(context, cursor, viewGroup);
            if (view == null) {
                view = inflater.inflate(R.layout.item_list_search_chat, null);
            }

            // bindView, the click listener and findHolderByRoomId all read this tag.
            view.setTag(new RoomViewHolder(view));
            return view;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // Once the fragment is detached the search is skipped and a null cursor is returned.
            if (!isAdded()) return null;

            // A null constraint is searched as an empty keyword.
            String keyword = constraint == null ? "" : constraint.toString();
            final Cursor cursor = contentStore.searchRooms(keyword);
            // View updates must run on the UI thread; CursorAdapter's filter swaps the returned
            // cursor in on that thread itself. The footer is removed only when rows were found, so
            // zero hits leave the empty-search message visible.
            TTTalkApplication.UiThreadPoster.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                    hideLoadingLayout();
                    if (cursor.getCount() > 0 && listView.getFooterViewsCount() > 0) {
                        listView.removeFooterView(loadState);
                    }
                }
            });

            return cursor;
        }

        /**
         * changeCursor closes the previous cursor; passing null empties the list. The result is
         * always true.
         */
        public boolean updateCursor(Cursor cursor) {
            changeCursor(cursor);
            return true;
        }
    }

    /* 加载头像 */
    private class ThumbComposeTask extends BackgroundTask<Void, Void, Bitmap> {
        private String roomId;
        /**
         * Holds the members' thumbPath values from loadGroupThumb, which are resolved to URLs
         * before loading.
         */
        private String[] userIds;

        public ThumbComposeTask(BackgroundTask.TaskExecutor taskExecutor, String roomId, String userId1, String userId2) {
            super(taskExecutor);

            this.roomId = roomId;
            this.userIds = new String[]{userId1, userId2};
        }

        public ThumbComposeTask(TaskExecutor taskExecutor, String roomId, String userId1, String userId2, String userId3) {
            super(taskExecutor);

            this.roomId = roomId;
            this.userIds = new String[]{userId1, userId2, userId3};
        }

        public ThumbComposeTask(TaskExecutor taskExecutor, String roomId, String userId1, String userId2, String userId3, String userId4) {
            super(taskExecutor);

            this.roomId = roomId;
            this.userIds = new String[]{userId1, userId2, userId3, userId4};
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Any failure in loading or drawing, including a missing bitmap, is caught and turns
            // into a null result.
            try {
                Paint paint = new Paint();
                Rect src = new Rect(0, 0, 0, 0);
                Rect dst = new Rect(0, 0, 0, 0);
                // Two thumbnails: each source is cut to its middle half in width and stretched to
                // half the canvas. For a 120-pixel-wide source, marginSize is 30 and x 30 to 90 is
                // taken; with a 100-pixel canvas it fills 0 to 50 or 50 to 100.
                if (userIds.length == 2) {
                    Bitmap bitmap0 = ImageLoader.loadUserThumbBitmap(requestManager, ServerApis.resolveUrl(userIds[0]));
                    Bitmap bitmap1 = ImageLoader.loadUserThumbBitmap(requestManager, ServerApis.resolveUrl(userIds[1]));

                    Bitmap bitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    int marginSize = bitmap0.getWidth() / 4;
                    src.set(marginSize, 0, marginSize * 3, bitmap0.getHeight());
                    dst.set(0, 0, thumbWidth / 2, thumbHeight);
                    canvas.drawBitmap(bitmap0, src, dst, paint);

                    marginSize = bitmap1.getWidth() / 4;
                    src.set(marginSize, 0, marginSize * 3, bitmap1.getHeight());
                    dst.set(thumbWidth / 2, 0, thumbWidth, thumbHeight);
                    canvas.drawBitmap(bitmap1, src, dst, paint);
                    return bitmap;
                } else if (userIds.length == 3) {
                    Bitmap bitmap0 = ImageLoader.loadUserThumbBitmap(requestManager, ServerApis.resolveUrl(userIds[0]));
                    Bitmap bitmap1 = ImageLoader.loadUserThumbBitmap(requestManager, ServerApis.resolveUrl(userIds[1]));
                    Bitmap bitmap2 = ImageLoader.loadUserThumbBitmap(requestManager, ServerApis.resolveUrl(userIds[2]));

                    Bitmap bitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);

                    // Three thumbnails: the first's middle half in height fills the top half, and
                    // the other two are drawn whole into the bottom-left and bottom-right
                    // quarters.
                    int marginSize = bitmap0.getHeight() / 4;
                    src.set(0, marginSize, bitmap0.getWidth(), marginSize * 3);
                    dst.set(0, 0, thumbWidth, thumbHeight / 2);
                    canvas.drawBitmap(bitmap0, src, dst, paint);

                    src.set(0, 0, bitmap1.getWidth(), bitmap1.getHeight());
                    dst.set(0, thumbHeight / 2, thumbWidth / 2, thumbHeight);
                    canvas.drawBitmap(bitmap1, src, dst, paint);

                    src.set(0, 0, bitmap2.getWidth(), bitmap2.getHeight());
                    dst.set(thumbWidth / 2, thumbHeight / 2, thumbWidth, thumbHeight);
                    canvas.drawBitmap(bitmap2, src, dst, paint);

                    return bitmap;
                } else {
                    Bitmap bitmap0 = ImageLoader.loadUserThumbBitmap(requestManager, ServerApis.resolveUrl(userIds[0]));
                    Bitmap bitmap1 = ImageLoader.loadUserThumbBitmap(requestManager, ServerApis.resolveUrl(userIds[1]));
                    Bitmap bitmap2 = ImageLoader.loadUserThumbBitmap(requestManager, ServerApis.resolveUrl(userIds[2]));
                    Bitmap bitmap3 = ImageLoader.loadUserThumbBitmap(requestManager, ServerApis.resolveUrl(userIds[3]));

                    Bitmap bitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);

                    src.set(0, 0, bitmap0.getWidth(), bitmap0.getHeight());
                    dst.set(0, 0, thumbWidth / 2, thumbHeight / 2);
                    canvas.drawBitmap(bitmap0, src, dst, paint);

                    src.set(0, 0, bitmap1.getWidth(), bitmap1.getHeight());
                    dst.set(thumbWidth / 2, 0, thumbWidth, thumbHeight / 2);
                    canvas.drawBitmap(bitmap1, src, dst, paint);

                    src.set(0, 0, bitmap2.getWidth(), bitmap2.getHeight());
                    dst.set(0, thumbHeight / 2, thumbWidth / 2, thumbHeight);
                    canvas.drawBitmap(bitmap2, src, dst, paint);

                    src.set(0, 0, bitmap3.getWidth(), bitmap3.getHeight());
                    dst.set(thumbWidth / 2, thumbHeight / 2, thumbWidth, thumbHeight);
                    canvas.drawBitmap(bitmap3, src, dst, paint);

                    return bitmap;
                }
            } catch (Exception e) {
                Logger.e("SearchChattFragment", "DownloadThumbTask.doInBackground - Exception=" + e.getMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result leaves the default image and caches nothing, so the next bind of the
            // room starts a new attempt.
            if (bitmap != null) {
                bitmapPool.put(roomId, bitmap);

                // The row may have been recycled while the task ran, so the holder is looked up
                // again by room id instead of being kept.
                RoomViewHolder holder = findHolderByRoomId(roomId);
                if (holder != null) {
                    holder.thumbImage.setImageBitmap(bitmap);
                }
            }
        }
    }

    // pragma mark - Fragment life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host activity is a SearchActivity; another host fails this cast.
        activity = (SearchActivity) getActivity();
        requestManager = ImageLoader.requestManagerFor(this);
        // Fixed here so every row in this fragment's lifetime shares the same reference time.
        createdTime = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_chat_fragment, container, false);
        this.inflater = inflater;

        // Inflated without a parent because it is only ever used as a list footer.
        loadState = (LoadState) inflater.inflate(R.layout.load_state, null);

        ProgressBar progressBar = (ProgressBar) ViewFinder.findChildView(rootView, R.id.loading_progress);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        // The progress bar sits a sixth of the screen height from the top, e.g. 320 pixels on a
        // 1920-pixel screen.
        int topMargin = DisplayUtils.getScreenHeightPixels(getResources()) / 6;
        lp.setMargins(0, topMargin, 0, 0);

        loadingLayout = ViewFinder.findChildView(rootView, R.id.layout_loading);
        loadingLayout.setVisibility(View.INVISIBLE);

        listView = (UiListView) ViewFinder.findChildView(rootView, R.id.list_view);
        listView.setOnItemClickListener(itemClickListener);
        // The list stays hidden until the first setSubtitle call creates the adapter.
        listView.setVisibility(View.GONE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll movement hides the keyboard.
                if (scrollState != SCROLL_STATE_IDLE) {
                    // Any drag or fling hides the soft keyboard; returning to idle does nothing.
                    activity.hideSoftInput();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // do nothing
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing null closes the adapter's current cursor.
        if (adapter != null) {
            adapter.updateCursor(null);
        }

        listView.setAdapter(null);
        // Drops all cached composite avatars along with the fragment.
        bitmapPool.clear();
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        try {
            // The adapter is created lazily on the first query, starting with no cursor, and the
            // list becomes visible then.
            if (adapter == null) {
                if (listView.getVisibility() != View.VISIBLE) {
                    listView.setVisibility(View.VISIBLE);
                }
                adapter = new RoomCursorAdapter(this.activity, R.layout.item_list_search_chat, null);
                listView.setAdapter(adapter);
            }

            // Fewer than two characters clears the results and footer, e.g. "a" clears while "ab"
            // searches.
            if (subtitle.length() < 2) {
                adapter.updateCursor(null);
                if (listView.getFooterViewsCount() > 0) {
                    listView.removeFooterView(loadState);
                }
            } else {
                searchWord = subtitle.toString();
                showLoadingLayout();
                // Filtering runs asynchronously; the loading layout is hidden from
                // runQueryOnBackgroundThread when results arrive.
                adapter.getFilter().filter(searchWord);
                // The footer is added only once, showing the empty-search message until a search
                // returns rows.
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(loadState);
                    loadState.showEmptySearch();
                }
            }
        } catch (Exception e) {
            Logger.e("SearchChattFragment", "search - Exception=["+e.getMessage()+"]",e);
        }
    }

    /**
     * Creates the fragment with no arguments; all state is set up in the lifecycle methods.
     */
    public static SearchChatFragment newInstance() {
        return new SearchChatFragment();
    }
}
