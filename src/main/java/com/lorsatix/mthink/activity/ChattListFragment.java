/*
 * Shows the user's chat rooms as a searchable list, with chatbot entries placed first, and keeps
 * that list in step with local storage, the server and live chat events. After the view exists, a
 * background load reads stored rooms. A server fetch follows, and its response is merged into
 * storage before the list is rebuilt. Repository and connection callbacks then patch single rooms
 * in the shared `rooms` list and resort it. A selection mode with bottom buttons lets several
 * rooms be left at once, and a search header filters what the adapter sees. Group thumbnails are
 * built from member avatars off the main thread and cached per topic.
 */
package com.lorsatix.mthink.activity;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.UiListView;
import com.lorsatix.mthink.ui.view.material.widget.SnackBar;

import ui.adapter.ListAdapterBase;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewCompat;
import android.animation.ObjectAnimator;
import chat.ChatRepository;
import app.dialog.DialogHelper;
import app.http.ServerApis;
import app.http.UploadCallback;
import debug.Logger;
import app.profile.BackgroundTask;
import app.profile.ChatConnection;
import app.response.ChatRoomListResponse;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.StatusResponse;
import app.settings.AppConfig;
import app.util.AppUtils;
import app.util.InputUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class ChattListFragment extends ChatBaseFragment {

    private static final String TAG = "ChattListFragment";

    /**
     * Reference time passed to `AppUtils.formatChatTime` for every row. It is set once in
     * `onCreate`, so row times are formatted against the moment the fragment was created rather
     * than the current clock.
     */
    private long lastLoadTime = 0;
    private ChatRoomListener listener = null;

    private boolean showTitle = false;
    private String titleText = null;
    /**
     * Group info looked up from the optional group id argument. When present, it gives the title
     * bar its palette colour and name.
     */
    private TTTalkContent.GroupInfo chatRoom = null;

    private LayoutInflater inflater = null;
    private TTTalkActivity activity = null;
    private LinearLayoutManager layoutManager = null;

    private SnackBar errorSnackBar = null;
    private LoadState loadState = null;

    private View titleLayout = null;
    private View titleBackground = null;
    private TextView titleTextView = null;
    private Button titleLeftButton = null;
    private Button titleRightButton = null;
    private Button newChatButton = null; // 新建群组（Chatt）

    private SwipeRefreshLayout refreshLayout = null;

    private EditText searchEditText = null;
    private UiListView listView = null;
    private ListAdapterBase adapter = null;
    /**
     * Backing list for the adapter; the adapter reads rows through its overridden `get`/`size`, so
     * while a search filter is active it sees only the filtered subset.
     */
    private RoomFilterList rooms = new RoomFilterList();

    /**
     * Chatbot entries from the latest successful room-list response. `createView` looks a type-60
     * row's name and thumbnail up here by matching the row's topic against
     * `String.valueOf(item.id)`.
     */
    private ArrayList<TTTalkContent.ChatbotItem> feedItems = new ArrayList<>();

    private TTTalkContent.ContentStore chatStore = TTTalkContent.ContentStore.getInstance();
    private ChatConnection chatConnection = null;
    private ChatRepository messageRepository = null;
    /**
     * Shared badge counter consulted per topic when binding each row's unread count.
     */
    private AppConfig.BadgeCounter unreadCounter = AppConfig.BadgeCounter.getInstance();
    private RequestManager glideManager = null;

    /**
     * Current user's id, taken from the device email when the fragment object is built. It is sent
     * with room-list requests and used to pick the other member of a two-person room.
     */
    public String userId = AppConfig.DeviceInfo.getEmail();
    private int thumbWidth;
    /**
     * Both start equal to `AppConfig.thumbnailWidth` and are replaced by the dimension resources
     * in `onCreateView`. `DownloadThumbTask` sizes its composed bitmap from these, so tasks should
     * only start after the view is created.
     */
    private int thumbHeight = thumbWidth = AppConfig.thumbnailWidth;
    /**
     * Per-topic cache of composed group thumbnails, consulted first by `loadRoomThumbnail` and
     * cleared in `onDestroy`.
     */
    private ImageLoader.BitmapPool thumbCache = new ImageLoader.BitmapPool();

    /**
     * Set when the search box is touched so that the next scroll or refresh hides the soft
     * keyboard once; see `isAutoRefreshEnabled`.
     */
    private boolean searchTouched = false;
    /**
     * Topics picked in selection mode or by a long press; also read after a successful leave
     * request (id 3) to delete those rooms locally.
     */
    private HashSet<String> selectedTopics = new HashSet<>(); // 選中的聊天室
    private View bottomButtons = null;
    private Button deleteButton = null;
    private Button cancelButton = null;

    // 监听 搜索框 的文本信息
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every keystroke re-runs the filter over the full room list, and the adapter is
            // notified so its `size`/`get` switch to the filtered view. Exceptions are logged
            // rather than thrown, so a bad room cannot break typing.
            String text = s.toString();
            try {
                rooms.applyFilter(text); // 过滤关键字
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                Logger.error(TAG, "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // 监听点击事件
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.title_left_button) { // 退出按钮
                if (listener != null) listener.onBackClick(ChattListFragment.this);
            } else if (id == R.id.btn_delete_memeber) {
                // The clear button in the search header empties the text, which fires
                // `searchWatcher` with an empty string and so turns filtering off.
                searchEditText.setText("");
            } else if (id == R.id.new_chat_button) {
                if (listener != null) listener.onNewChatClick(ChattListFragment.this);
            } else if (id == R.id.btn_delete) {
                // Leaving needs at least one selected topic; with none, a notice dialog is shown
                // instead of the exit dialog.
                if (selectedTopics != null && selectedTopics.toArray(new String[0]).length > 0) {
                    showExitDialog(selectedTopics.toArray(new String[0]));
                } else {
                    DialogHelper.create(activity, 4278190080L, R.string.chatt_delete_room_empty, null).show();
                }
            } else if (id == R.id.btn_cancel) {
                setSelectionMode(false);
            }
        }
    };

    private boolean floatingHidden = false;
    private final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * Hides the floating new-chat button while the list moves one way and shows it when it moves
     * the other. Position is tracked from the first visible row and that row's top offset.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        private int previousFirstVisible = 0;
        private int previousTop = 0;
        private boolean hasPrevious = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any drag or fling calls this for its side effect: it hides the keyboard once if the
            // search box was touched. The returned flag is ignored.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                isAutoRefreshEnabled();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // No button animation while a search filter is active or the button is already not
            // visible; `applyFilter` controls the button in that case.
            if (rooms.isFiltering() || newChatButton.getVisibility() != View.VISIBLE) return;

            boolean scrolledUp = false;
            boolean isScrollStop = false;

            View firstVisibleChild = view.getChildAt(0);
            int currentFirstVisible = firstVisibleItem;
            int currentTop = firstVisibleChild != null ? firstVisibleChild.getTop() : 0;

            // Same first row: direction comes from the pixel offset. For example, previousTop -10
            // and currentTop -25 give scrolledUp true, and a 15 px change (over the 1 px
            // threshold) counts as movement. Hiding runs only on a move above 1 px.
            if (previousFirstVisible == currentFirstVisible) {
                scrolledUp = (currentTop < previousTop);
                isScrollStop = (Math.abs(previousTop - currentTop) > 1);
            } else {
                // A different first row always counts as movement. Going from row 3 to row 4 gives
                // scrolledUp true and hides the button.
                scrolledUp = (currentFirstVisible > previousFirstVisible);
                isScrollStop = true;
            }

            // `hasPrevious` skips the first callback, whose stored positions are only the zero
            // defaults.
            if (isScrollStop && hasPrevious) {
                setFloatingButtonHidden(scrolledUp);
            }

            previousFirstVisible = currentFirstVisible;
            previousTop = currentTop;
            hasPrevious = true;
        }
    };

    /**
     * Pull-to-refresh requests the room list with request id 2; `requestCallback` handles any id
     * other than 3 as a list response.
     */
    public SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            isAutoRefreshEnabled();
            if (Logger.enabled) Logger.info(TAG, "onRefresh - isRefreshing=" + refreshLayout.isRefreshing());
            // Forces the spinner on, because this listener is also invoked directly after a
            // successful leave and on retry, not only by a user pull.
            refreshLayout.setRefreshing(true);
            ServerApis.fetchChatRoomById(activity, 2, userId, requestCallback);
        }
    };

    /**
     * Handles two kinds of request through one callback: id 3 is the leave-rooms request, and any
     * other id (0 on first load, 2 on refresh) is a room-list fetch.
     */
    private UploadCallback requestCallback = new UploadCallback() {
        @Override
        public void onStart(int id, String reason) {
            // Pull-to-refresh is disabled while a request is in flight so a second fetch cannot be
            // started by the user; success and failure both re-enable it.
            refreshLayout.setEnabled(false);
        }

        @Override
        public void onSuccess(int id, String reason, ResponseBase result) {
            refreshLayout.setEnabled(true);
            refreshLayout.setRefreshing(false);
            if (id == 3) {
                // Deletes the left rooms from the store and their message rows from the content
                // provider. This must run before `setSelectionMode(false)`, which clears
                // `selectedTopics`.
                for (String topic : selectedTopics) {
                    chatStore.deleteRoomFor(topic, AppConfig.DeviceInfo.getEmail());
                    Uri uri = TTTalkContent.ChatMessage.uriFor(topic);
                    activity.getContentResolver().delete(uri, null, null);
                }
                setSelectionMode(false);
                // Reloads the list from the server so the left rooms disappear from the display.
                refreshListener.onRefresh(); // 更新数据
            } else {
                rooms.clear();
                // `RoomFilterList.addAll` clears first, so this replaces the list with the stored
                // rooms that `parseResponse` has just synced with the server.
                rooms.addAll(chatStore.getAllRooms());
                ChatRoomListResponse resp = (ChatRoomListResponse) result;
                // Replaces the chatbot list; rows of type 60 depend on these entries being present
                // for their topic.
                feedItems = resp.getChatbots(); // 小智同时记录到 feedItems

                // 将小智添加到房间列表的前面
                ArrayList<TTTalkContent.ChatRoom> list = new ArrayList<>();
                // Each chatbot becomes a placeholder room of type 60 whose topic is the chatbot id
                // as text. This is how `createView` and `onItemClick` recognise and route it.
                for (TTTalkContent.ChatbotItem item : feedItems) {
                    TTTalkContent.ChatRoom room = new TTTalkContent.ChatRoom();
                    room.type = 60;
                    room.topic = String.valueOf(item.id); // 为每个小智区别编号主题
                    room.setName(item.name);
                    list.add(room);
                }
                // Uses the index form of `addAll`, which `RoomFilterList` does not override, so
                // this inserts at the front without clearing. Chatbots therefore always precede
                // stored rooms after a fetch.
                if (list.size() > 0) rooms.addAll(0, list);
                // Shows the empty-state footer when nothing is listed; otherwise it removes the
                // loading footer.
                updateFooter(rooms.isEmpty());
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFailure(int id, int statusCode, ErrorResponse errorInfo) { // 调用失败
            refreshLayout.setEnabled(true);
            refreshLayout.setRefreshing(false);
            // Leave failures only show the server's error message in a dialog; the list and
            // selection are left unchanged.
            if (id == 3) {
                try {
                    DialogHelper.create(activity, 4278190080L, errorInfo.message, null).show();
                } catch (Exception e) {
                    Logger.warn(TAG, "onHttpSendSuccess - [requestFeedCommentDelete] Exception=" + e);
                }
            } else {
                updateFooter(rooms.isEmpty());
                // List-fetch failures show a snackbar whose retry action waits 200 ms and repeats
                // the fetch with id 2.
                showSnackBar(errorSnackBar, R.string.error_network_not_available, R.string.action_retry, new SnackBar.SnackBarActionListener() {
                    @Override
                    public void onAction(SnackBar snackBar, int actionId) {
                        errorSnackBar.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(true);
                                ServerApis.fetchChatRoomById(activity, 2, userId, requestCallback);
                            }
                        }, 200);
                    }
                });
                errorSnackBar.setError(id); // 错误码
            }
        }

        @Override
        public ResponseBase parseResponse(int id, String reason, String text) {
            // The leave request (id 3) parses into a status-only response. Any other id parses a
            // room list and writes changed rooms to the store before returning, so `onSuccess` can
            // rebuild from `chatStore.getAllRooms()`.
            if (id == 3) {
                return ResponseBase.create(StatusResponse.class, text);
            } else {
                // 普通聊天室数据
                ChatRoomListResponse resp = ResponseBase.create(ChatRoomListResponse.class, text);
                ArrayList<TTTalkContent.ChatRoom> updateRoom = syncChattRooms(resp); // 房间状态有更新
                if (!updateRoom.isEmpty()) chatStore.saveRooms(updateRoom); // 更新房间信息到数据库
                return resp;
            }
        }
    };

    // 对服务器的聊天室列表，和本地的进行比较，更新本地的聊天室状态
    private ArrayList<TTTalkContent.ChatRoom> syncChattRooms(ChatRoomListResponse resp) {
        // Compares the server's room list with the stored rooms and returns the rooms to write,
        // each marked with changeType 0 (insert), 1 (update) or 2 (delete). For example, stored
        // topics {A, B} and server topics {B, C} give C as an insert and A as a delete; B is an
        // update only if it differs.
        ArrayList<TTTalkContent.ChatRoom> syncRooms = new ArrayList<>();

        HashMap<String, TTTalkContent.ChatRoom> ex_rooms = new HashMap<>();

        // 从数据库里取出所有房间
        for (TTTalkContent.ChatRoom room : chatStore.getAllRooms()) {
            // Rooms with an empty topic are left out of the map entirely, so they are neither
            // updated nor deleted here.
            if (!TextUtils.isEmpty(room.topic)) {
                // When two stored rooms share a topic, the later one stays in the map. The earlier
                // one is removed from storage only if it reports itself as a duplicate and has a
                // different row id.
                TTTalkContent.ChatRoom exist_room = ex_rooms.put(room.topic, room);
                if (exist_room != null && exist_room.isDuplicate() && exist_room.id != room.id) { // 与已经存在的重复了
                    exist_room.removeFrom(activity);
                    Logger.warn(TAG, "doSyncChattRooms - Duplicate ChattRoom, try to delete exist mTopic=" + exist_room.topic);
                }
            }
        }

        // Starts from every stored topic and drops those the server still lists; what remains are
        // rooms the server no longer has.
        HashSet<String> deleteSet = new HashSet<>(ex_rooms.keySet()); // 准备删除所有房间
        deleteSet.removeAll(resp.getRoomIds()); // 在服务器群聊列表中存在，则从deleteSet排除

        // Collect new or updated chatt rooms for the local DB
        for (TTTalkContent.ChatRoom room : resp.getRooms()) {
            TTTalkContent.ChatRoom exist_room = ex_rooms.get(room.topic);
            if (exist_room == null) {
                if (Logger.enabled) Logger.debug(TAG, "doSyncChattRooms [INSERT] - mTopic=" + room.topic);
                room.changeType = 0;
                syncRooms.add(room);
            } else {
                // A stored room is rewritten only if its creation time, type or member key
                // differs. Keeping the stored id lets the save update that row instead of adding a
                // new one.
                if (exist_room.createdAt != room.createdAt || exist_room.type != room.type || !exist_room.getMemberKey().equals(room.getMemberKey())) {
                    if (Logger.enabled) Logger.debug(TAG, "doSyncChattRooms [UPDATE] - mTopic=" + room.topic);
                    room.id = exist_room.id;
                    room.changeType = 1;
                    syncRooms.add(room);
                }
            }
        }

        // Collect chatt rooms of deleteSet to remove from local DB
        if (!deleteSet.isEmpty()) { // 服务器已经删除了
            // Iterates over an array copy of the set. Message history is cleared for each deleted
            // topic even when no stored room object is found for it.
            for (String mTopic : deleteSet.toArray(new String[0])) {
                TTTalkContent.ChatRoom room = ex_rooms.get(mTopic);
                if (room != null) {
                    if (Logger.enabled) Logger.debug(TAG, "doSyncChattRooms [DELETE] - mTopic=" + mTopic);
                    room.changeType = 2;
                    syncRooms.add(room);
                }
                messageRepository.clearTopic(mTopic); // 已不存在服务器上
            }
        }

        return syncRooms;
    }

    private ChatRepository.ChatRepositoryListener messageListener = new ChatRepository.ChatRepositoryListener() {
        @Override
        public void onConnected() {
        }

        // Updates only the room of the newest message in the batch; other rooms in a mixed batch
        // keep their previous summary.
        @Override
        public void onMessagesArrived(TTTalkContent.ChatMessage[] mMsgArray) {
            TTTalkContent.ChatMessage lastMsg = null; // 获取 createdAt 最大时间的消息，即是最新消息
            try {
                for (TTTalkContent.ChatMessage msg : mMsgArray) {
                    // Strict less-than keeps the first of equal times, so times 5, 9, 9 select the
                    // first message with time 9.
                    if (lastMsg == null || lastMsg.time < msg.time) lastMsg = msg;
                }
                if (lastMsg != null && lastMsg.topic != null) {
                    TTTalkContent.ChatRoom room = findRoomByTopic(lastMsg.topic);
                    if (room != null) {
                        room.lastMessage = lastMsg.getSummary();
                        room.lastTime = lastMsg.time;
                        // A fresh `ChatRoom` serves as the comparator; resorting after changing
                        // `lastTime` moves the room to its new order position.
                        Collections.sort(rooms, new TTTalkContent.ChatRoom()); // 房间列表排序
                        adapter.notifyDataSetChanged(); // 刷新View
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "OnChatMessagesArrived - Exception=" + e.getMessage(), e);
            }
        }

        @Override
        public void onReadMessageComplete(String mTopic, int mUserCount, long mMsgSeq) {
            if (Logger.enabled) Logger.info(TAG, "onReadMessageComplete - topic=" + mTopic);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onUserJoined(String mTopic, String sender) {
        }

        @Override
        public void onUserLeft(String mTopic, String sender, String refToken) {
        }

        @Override
        public void onRoomDeleted(String mTopic, TTTalkContent.ChatRoom room) {
            // Looks the room up by the topic on the room object rather than the `mTopic` argument,
            // then drops it from the displayed list only.
            TTTalkContent.ChatRoom chatRoom = findRoomByTopic(room.topic);
            if (chatRoom != null) {
                rooms.remove(chatRoom);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onRoomInvited(String mTopic, String sender, long seq, TTTalkContent.ChatRoom room) {
        }

        @Override
        public void onNoticeInviteRoomArrived(String mTopic, TTTalkContent.ChatRoom room, TTTalkContent.ChatMessage message) {
            try {
                if (Logger.enabled)
                    Logger.info(TAG, "OnNoticeInviteRoomArrived - handler, topic=" + mTopic + ", message=" + message.getSummary());
                // A known room gets only its summary and time updated, with members left as they
                // are. An unknown room is inserted at the top with the invitation as its last
                // message.
                TTTalkContent.ChatRoom chatRoom = findRoomByTopic(mTopic);
                if (chatRoom != null) { // 声明有新的成员加入
                    chatRoom.lastMessage = message.getSummary(); // 不重新设置会员信息
                    chatRoom.lastTime = message.time;
                } else {
                    room.lastMessage = message.getSummary();
                    room.lastTime = message.time;
                    rooms.add(0, room); // 添加到第一条记录
                }
                adapter.notifyDataSetChanged(); // 更新View
            } catch (Exception e) {
                Logger.error(TAG, "OnNoticeInviteRoomArrived - Exception=" + e.getMessage(), e);
            }
        }

        @Override
        public void onRoomRenamed(String mTopic, String mSender, TTTalkContent.ChatRoom mRoom, String mMessage) {
        }

        @Override
        public void onNoticeExitRoomArrived(String mTopic, String sender, TTTalkContent.ChatRoom mRoom, TTTalkContent.ChatMessage message) {
            try {
                if (Logger.enabled) Logger.info(TAG, "OnNoticeExitRoomArrived - topic=" + mTopic + ", message=" + message.getSummary());
                TTTalkContent.ChatRoom chatRoom = findRoomByTopic(mTopic);
                if (chatRoom != null) { // 声明有新的成员离开
                    // Prefers the full member list from the event room; without one, it falls back
                    // to updating the sender on the existing room.
                    if (mRoom != null) chatRoom.setMembers(mRoom.getMembers());
                    else chatRoom.setSender(message.sender);
                    chatRoom.lastMessage = message.getSummary();
                    chatRoom.lastTime = message.time;
                    Collections.sort(rooms, new TTTalkContent.ChatRoom()); // 置顶操作
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Logger.error(TAG, "OnNoticeExitRoomArrived - Exception=" + e.getMessage(), e);
            }
        }

        @Override
        public void onMessageDeleted(String mTopic, String sender, long seq, String mMessage) {
        }

        @Override
        public void onUnreadCountsChanged(String mTopic, String sender, String refToken, long seq, HashMap<String, Integer> masters) {
        }

        @Override
        public void onTypingStatus(String mTopic, int mTyping, String masterId) {
        }

        // Builds the row summary for a message echoed back after sending. Types 2 and 3 become
        // fixed photo/video labels. Type 4 uses the file message's text with newlines flattened to
        // spaces, or a file label if it has no text. Other types keep `content` as given.
        @Override
        public void onChatMessageEchoed(String mTopic, int msgType, String sender, String content, long createdAt) {
            try {
                Resources resources = activity.getResources();
                TTTalkContent.ChatRoom chatRoom = findRoomByTopic(mTopic);
                if (chatRoom != null) {
                    switch (msgType) {
                        case 2: content = resources.getString(R.string.chatt_zoon_summary_photo); break;
                        case 3: content = resources.getString(R.string.chatt_zoon_summary_video); break;
                        case 4: {
                            TTTalkContent.ChatFileMessage msg = new TTTalkContent.ChatFileMessage();
                            msg.parseContent(content);
                            if (msg.hasText()) content = msg.text.replaceAll("\n", " ");
                            else content = resources.getString(R.string.chatt_zoon_summary_file);
                        } break;
                    }
                    chatRoom.lastMessage = content;
                    chatRoom.lastTime = createdAt;
                    Collections.sort(rooms, new TTTalkContent.ChatRoom());
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Logger.error(TAG, "OnChatMessageEchoed - Exception=" + e.getMessage(), e);
            }
        }
    };

    /**
     * Executor shared by all `DownloadThumbTask` instances started from row binding.
     */
    private BackgroundTask.TaskExecutor taskHost = new BackgroundTask.TaskExecutor();
    private ListAdapterBase.ViewProvider listViewListener = new ListAdapterBase.ViewProvider() {
        @Override
        public View createView(ListAdapter adapter, int position, View convertView, ViewGroup parent) { //创建ViewHolder用于展示Item的View
            ChatRoomViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_list_catt, null);
                holder = new ChatRoomViewHolder(convertView);
                convertView.setTag(holder);
            } else { // 对此View中的ViewHolder进行赋值和填充
                holder = (ChatRoomViewHolder) convertView.getTag();
            }

            TTTalkContent.ChatRoom room = rooms.get(position);
            // Stored so click handlers and `findViewHolderByTopic` can map a view back to its
            // room; `bindCheckState` also reads it.
            holder.room = room; // Keep context
            if (room.type == 60) { // 小智
                TTTalkContent.ChatbotItem item = null;
                // Linear search without break, so if two chatbots share an id, the last one wins.
                for (TTTalkContent.ChatbotItem each : feedItems) if (String.valueOf(each.id).equals(room.topic)) item = each;
                String thumbUrl = ServerApis.resolveUrl(item.thumbUrl);
                ImageLoader.displayGroupThumb(glideManager, thumbUrl, holder.thumbView);
                holder.nameText.setText(item.name);
                // Chatbot rows hide date, count and unread views and have no check box binding.
                holder.messageText.setText("");
                holder.nameText.requestLayout();
                holder.memberCountText.setVisibility(View.GONE);
                holder.dateText.setVisibility(View.GONE);
                holder.unreadText.setVisibility(View.GONE);
            } else {
                holder.dateText.setVisibility(View.VISIBLE);
                holder.bindCheckState(holder, rooms.selectionMode, selectedTopics.contains(room.topic));
                if (room.type == 10) { // 公共论坛
                    TTTalkContent.GroupInfo groupInfo = room.getGroupInfo();
                    String groupThumbUrl = groupInfo != null ? groupInfo.thumbUrl : null;
                    ImageLoader.displayGroupThumb(glideManager, ServerApis.resolveUrl(groupThumbUrl), holder.thumbView);

                } else if (room.type == 30) { // 群聊头像
                    // Sets the default group image first so a recycled row does not show another
                    // room's picture while the composed thumbnail is built or loaded from cache.
                    ImageLoader.displayResource(glideManager, R.drawable.default_group_thumb, holder.thumbView);
                    loadRoomThumbnail(room, holder.thumbView); // 合成群聊头像
                } else { // 私聊头像
                    String userThumbUrl = null;
                    // For two members, the avatar is the first member whose id differs from the
                    // current user. With one member, the default user image is used. Any other
                    // count logs a warning and shows the default group image.
                    if (room.getMemberCount() == 2) {
                        TTTalkContent.UserInfo otherMemeber = null;
                        for (int i = 0; i < room.getMembers().size(); i++) {
                            if(!room.getMembers().get(i).userId.equals(userId)) {
                                otherMemeber = room.getMembers().get(i);
                                break;
                            }
                        }
                        userThumbUrl = otherMemeber != null ? otherMemeber.thumbUrl : null;
                        ImageLoader.displayUserThumb(glideManager, ServerApis.resolveUrl(userThumbUrl), holder.thumbView);
                    } else if (room.getMemberCount() == 1) {
                        ImageLoader.displayResource(glideManager, R.drawable.default_user_thumb, holder.thumbView);
                    } else { // 会话丢失, 则设置默认头像
                        Logger.warn(TAG, "onBindViewHolder - [NEVER GET HERE] room is 1VS1 but sizeMember is not 1, sizeMemeber=" + room.getMemberCount());
                        ImageLoader.displayResource(glideManager, R.drawable.default_group_thumb, holder.thumbView);
                    }
                }

                // Shows the last message time only when both a summary and a non-zero time exist;
                // otherwise it falls back to the room's creation time.
                if (!TextUtils.isEmpty(room.lastMessage) && room.lastTime != 0) { // 最新消息有值,显示:时间?
                    String timeText = AppUtils.formatChatTime(activity, room.lastTime, lastLoadTime);
                    holder.dateText.setText(timeText);
                } else { // 显示房间创建时间
                    String timeText = AppUtils.formatChatTime(activity, room.createdAt, lastLoadTime);
                    holder.dateText.setText(timeText);
                }

                if (room.type == 30) { // 群聊
                    holder.memberCountText.setVisibility(View.VISIBLE);
                    holder.memberCountText.setText(Integer.toString(room.getMemberCount())); // 显示用户数
                } else {
                    holder.memberCountText.setVisibility(View.GONE);
                }

                // For forums, with the camera setting on and unread items present, the
                // member-count view is reused to show the forum's unread count.
                if (room.type == 10 && AppConfig.UserSettings.isCameraEnabled()) {
                    TTTalkContent.GroupInfo groupInfo = room.getGroupInfo();
                    if (groupInfo != null && groupInfo.unreadCount > 0) {
                        holder.memberCountText.setVisibility(View.VISIBLE);
                        holder.memberCountText.setText(Integer.toString(groupInfo.unreadCount));
                    }
                }

                holder.nameText.setText(room.getDisplayName(activity));
                holder.nameText.requestLayout();
                holder.messageText.setText(room.lastMessage != null ? room.lastMessage : "");
                // Unread badge comes from the shared counter by topic; zero hides it, and other
                // values are formatted by `AppUtils.formatCount`.
                int unreadCount = unreadCounter.getCount(room.topic);
                if (unreadCount == 0) {
                    holder.unreadText.setVisibility(View.GONE);
                } else {
                    holder.unreadText.setVisibility(View.VISIBLE);
                    holder.unreadText.setText(AppUtils.formatCount(unreadCount));
                }
            }

            return convertView;
        }
    };

    public void setListener(ChatRoomListener listener) {
        this.listener = listener;
    }

    /**
     * Creates the fragment with the title bar disabled; the title text and group id arguments are
     * left unset.
     */
    public static ChattListFragment newInstance() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("tttalk_fragment_title_has", false);

        ChattListFragment fragment = new ChattListFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getInvalidId() {
        return 4;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the hosting activity know about this fragment once the activity is created.
        activity.onEvent(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // `getArguments()` must not be null here; `newInstance` always supplies a bundle.
        showTitle = bundle.getBoolean("tttalk_fragment_title_has", false);
        titleText = bundle.getString("tttalk_fragment_title_text", null);

        String groupId = bundle.getString("tttalk_fragment_group_id");
        if (groupId != null) chatRoom = chatStore.findGroupInfo(groupId);

        // The host must be a `TTTalkActivity`, or this cast fails.
        activity = (TTTalkActivity) getActivity();
        glideManager = ImageLoader.requestManagerFor(this);

        chatConnection = ChatConnection.getInstance(activity);
        // Both listener registrations are paired with removals in `onDestroy`, not
        // `onDestroyView`, so callbacks can arrive while there is no view. Several handlers guard
        // with `isAdded()` for that reason.
        chatConnection.addListener(this);
        messageRepository = ChatRepository.getInstance(activity);
        messageRepository.addListener(messageListener);
        lastLoadTime = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chatt_list_fragment, parent, false);

        this.inflater = inflater;
        this.layoutManager = new LinearLayoutManager(activity);

        Resources resources = getResources();
        if (Logger.enabled) Logger.info(TAG, "onCreateView - create view of ChattListFragment");

        // Overwrites the initial thumbnail size with the row photo dimensions; composed group
        // thumbnails are drawn at this size.
        thumbWidth = (int) resources.getDimension(R.dimen.item_list_chat_photo_width);
        thumbHeight = (int) resources.getDimension(R.dimen.item_list_chat_photo_height);

        errorSnackBar = (SnackBar) ViewFinder.findChildView(rootView, R.id.error_snack_bar);
        refreshLayout = (SwipeRefreshLayout) ViewFinder.findChildView(rootView, R.id.refresh_layout); // 检索 刷新器
        refreshLayout.setOnRefreshListener(refreshListener);

        {
            // With a title, the bar is tinted with the group colour or the default title colour.
            // The refresh spinner is offset by the title bar height so it is not hidden under the
            // bar.
            if (showTitle) {
                titleLayout = ViewFinder.findChildView(rootView, R.id.layout_title);
                titleLayout.setVisibility(View.VISIBLE);
                titleBackground = ViewFinder.findChildView(titleLayout, R.id.title_background);
                titleTextView = (TextView) ViewFinder.findChildView(titleLayout, R.id.title_title_text);
                titleLeftButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_left_button);
                titleRightButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_right_button);
                titleRightButton.setVisibility(View.INVISIBLE);
                titleLeftButton.setOnClickListener(clickListener);
                titleLeftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
                if (chatRoom != null) { // 群聊
                    int color = AppConfig.paletteColor(chatRoom.color);
                    titleBackground.setBackgroundColor(color);
                    titleTextView.setText(chatRoom.name);
                    // For SwipeRefreshLayout rotate animation show-off space
                    int progressOffset = (int) resources.getDimension(R.dimen.title_bar_height);
                    refreshLayout.setColorSchemeColors(color);
                    refreshLayout.setProgressViewOffset(false, -progressOffset, progressOffset);
                } else { // Chatt room list
                    if (!TextUtils.isEmpty(titleText)) titleTextView.setText(titleText);
                    // For SwipeRefreshLayout rotate animation show-off space
                    int progressOffset = (int) resources.getDimension(R.dimen.title_bar_height);
                    refreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bar_background_color));
                    refreshLayout.setProgressViewOffset(false, -progressOffset, progressOffset);
                }
            } else {
                titleLayout = ViewFinder.findChildView(rootView, R.id.layout_title);
                titleLayout.setVisibility(View.GONE);
                refreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bar_background_color));
            }
        }

        bottomButtons = ViewFinder.findChildView(rootView, R.id.layout_buttons);
        // Bottom buttons start hidden; `isBottomButtonsVisible` reads this visibility to decide
        // whether selection mode is already showing.
        bottomButtons.setVisibility(View.GONE);
        deleteButton = (Button) ViewFinder.findChildView(rootView, R.id.btn_delete);
        cancelButton = (Button) ViewFinder.findChildView(rootView, R.id.btn_cancel);
        deleteButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        newChatButton = (Button) ViewFinder.findChildView(rootView, R.id.new_chat_button);
        newChatButton.setOnClickListener(clickListener);

        {
            // Footer that shows loading progress until the first data arrives, then the empty
            // state or nothing; see `updateFooter`.
            loadState = (LoadState) inflater.inflate(R.layout.load_state, null);
        }

        {
            View headerView = inflater.inflate(R.layout.header_search, null);
            searchEditText = (EditText) ViewFinder.findChildView(headerView, R.id.edit_text_search);
            searchEditText.setHint(R.string.chatt_room_input_search_hint);
            searchEditText.addTextChangedListener(searchWatcher);
            searchEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false leaves the touch to the EditText so focus and the keyboard
                    // still work normally.
                    searchTouched = true;
                    // Allow the listener to fire if a touch event comes
                    return false;
                }
            });
            // This local button shadows the `deleteButton` field; it is the search header's clear
            // button and shares `clickListener`.
            Button deleteButton = (Button) ViewFinder.findChildView(headerView, R.id.btn_delete_memeber);
            deleteButton.setOnClickListener(clickListener);

            listView = (UiListView) ViewFinder.findChildView(rootView, R.id.list_view);
            listView.setOnGetListViewEventListener(listViewListener);
            listView.addHeaderView(headerView);
            listView.addFooterView(loadState);
            listView.setOnScrollListener(scrollListener);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The header and footer have no holder tag, so taps on them fall through the
                    // null check and do nothing.
                    ChatRoomViewHolder holder = (ChatRoomViewHolder) view.getTag();
                    if (holder != null) {
                        if (holder.room != null && holder.room.topic != null) {
                            String mTopic = holder.room.topic;
                            // In selection mode a tap toggles the topic based on the check box's
                            // current state. Forums (type 10) cannot be selected, though the
                            // adapter is still refreshed.
                            if (rooms.selectionMode) {
                                if (holder.room.type != 10) { // 公共号不能删除
                                    if (holder.checkBox.isChecked()) { // 已经被选中
                                        selectedTopics.remove(mTopic);
                                    } else selectedTopics.add(mTopic);
                                }
                                adapter.notifyDataSetChanged(); // 更新选中状态显示
                            } else if (holder.room.type == 60) {
                                // 开始小智对话
                                ChattbotActivity.startTopicChatt(activity, holder.room.topic);
                            } else {
                                ChattActivity.launchWithTopicAnimated(activity, holder.room.topic); //进入聊天中
                            }
                        } else {
                            Logger.warn(TAG, "onItemClick - Topic is NULL");
                        }
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ChatRoomViewHolder holder = (ChatRoomViewHolder) view.getTag();
                    TTTalkContent.ChatRoom room = holder != null ? holder.room : null;
                    // Long press on any room except forums and chatbots replaces the selection
                    // with that one topic and asks to leave it. Returning true consumes the press
                    // so no click follows.
                    if (room != null && room.type != 10 && room.type != 60) {
                        selectedTopics.clear();
                        selectedTopics.add(room.topic);
                        showExitDialog(new String[]{room.topic});
                        return true;
                    }
                    return false;
                }
            });
            // The adapter reads from `rooms`, so its overridden `size`/`get` decide which rows are
            // shown.
            adapter = listView.createListAdapter(activity, rooms);
            listView.setAdapter(adapter);
            loadState.showProgress();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts 300 ms after view creation, posted on the list view, so the initial
        // layout with the progress footer appears first.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                 new LoadRoomsTask().execute(); // 异步加载房间
            }
        }, 300);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registrations made in `onCreate`.
        chatConnection.removeListener(this);
        messageRepository.removeListener(messageListener);
        thumbCache.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Logger.enabled) Logger.debug(TAG, "onPause - Fragment Chatt");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Logger.enabled) Logger.debug(TAG, "onResume - Fragment Chatt");
    }

    @Override
    public void onRoomAdded(BackgroundTask.TaskExecutor host, TTTalkContent.ChatRoom room) {
        // Ignored when the fragment is detached. A room whose topic is already listed is not added
        // twice.
        if (isAdded() == false) return;
        TTTalkContent.ChatRoom inRoom = findRoomByTopic(room.topic);
        if (inRoom != null) return;
        // A newly added room means the list is no longer empty, so the loading or empty footer is
        // removed.
        if (listView.getFooterViewsCount() > 0) listView.removeFooterView(loadState);
        rooms.add(0, room);
        adapter.notifyDataSetChanged();
        // If at the top item, show the room at the top
        if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) layoutManager.scrollToPosition(0);
    }

    @Override
    public void onRoomRemoved(BackgroundTask.TaskExecutor host, TTTalkContent.ChatRoom room) {
        if (isAdded() == false) return;
        TTTalkContent.ChatRoom inRoom = findRoomByTopic(room.topic);
        if (inRoom != null) {
            rooms.remove(inRoom);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Turning selection on requires at least one room that is not a forum; otherwise it shows a
     * notice and leaves the mode unchanged. Turning it off clears all picks and hides the buttons.
     * The adapter then redraws check boxes from `rooms.selectionMode`.
     */
    public void setSelectionMode(boolean yes) {
        if (bottomButtons != null && selectedTopics != null) {
            boolean flag = false;
            if (!yes) { // Cancel
                selectedTopics.clear();
                animateBottomButtons(false);
            } else if (!isBottomButtonsVisible()) {
                for (TTTalkContent.ChatRoom room : rooms) {
                    if (room.type != 10) {
                        flag = true;
                        break;
                    }
                }

                if (!flag) { // 没有可选调的群聊(仅公开号)，不允许多选
                    DialogHelper.create(activity, 4278190080L, R.string.chatt_select_room_empty, null).show();
                    return;
                }

                animateBottomButtons(true);
            }

            rooms.selectionMode = yes;
            adapter.notifyDataSetChanged();
        }
    }

    private boolean isBottomButtonsVisible() {
        return bottomButtons.getVisibility() == View.VISIBLE;
    }

    private void showExitDialog(final String[] topics) {
        // The dialog text depends on whether chat backup is enabled. Confirming sends the leave
        // request with id 3, which `requestCallback` handles; cancelling only dismisses the
        // dialog.
        final boolean saveChatt = AppConfig.UserSettings.isBackupEnabled();
        int message = saveChatt ? R.string.chatt_zoon_message_exit_savechat_room : R.string.chatt_zoon_message_exit_room;
        DialogHelper.create(activity, 4278190335L, message, new DialogHelper.DialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) { // 退出
                    ServerApis.leaveChatRooms(activity, 3, topics, requestCallback);
                }
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Blocks a new show/hide animation while one is running; it is reset when an animation ends or
     * is cancelled.
     */
    private boolean animating = false;

    private void animateBottomButtons(boolean yes) {
        // Bottom buttons slide in from one bar height below and fade from half to full opacity
        // over 300 ms. Hiding reverses this and sets the view gone at the end.
        float height = getResources().getDimension(R.dimen.bottom_bar_height);
        if (animating) return;
        else animating = true;
        if (yes) {
            ViewCompat.setAlpha(bottomButtons, 0.5f);
            ViewCompat.setTranslationY(bottomButtons, height);
            ViewCompat.animate(bottomButtons).alpha(1).translationY(1).setDuration(300).setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {
                    bottomButtons.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(View view) {
                    animating = false;
                }

                @Override
                public void onAnimationCancel(View view) {
                    animating = false;
                }
            }).start();
        } else {
            // The view is set GONE when the animation ends or is cancelled, so
            // isBottomButtonsVisible then returns false.
            ViewCompat.animate(bottomButtons).translationY(height).alpha(0.5f).setDuration(300).setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationCancel(View view) {
                    animating = false;
                    bottomButtons.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(View view) {
                    animating = false;
                    bottomButtons.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationStart(View view) {
                }
            }).start();
        }
    }

    /**
     * Linear search over the list as `rooms` iterates it; returns null for a null topic or no
     * match.
     */
    private TTTalkContent.ChatRoom findRoomByTopic(String mTopic) {
        for (TTTalkContent.ChatRoom room : rooms) {
            if (mTopic != null && mTopic.equals(room.topic)) {
                return room;
            }
        }
        return null;
    }

    // 通过会话号获取ViewHolder
    private ChatRoomViewHolder findViewHolderByTopic(String mTopic) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View childView = listView.getChildAt(i);
            ChatRoomViewHolder holder = (ChatRoomViewHolder) childView.getTag();
            if (holder != null && holder.room != null) {
                if (mTopic.equals(holder.room.topic)) {
                    return holder;
                }
            }
        }
        return null;
    }

    /**
     * Acts only while the footer is still attached: an empty list switches it to the empty-data
     * state, and any data removes it for good.
     */
    private void updateFooter(boolean isListEmpty) {
        if (listView.getFooterViewsCount() > 0) {
            if (isListEmpty) {
                loadState.showEmptyData();
            } else listView.removeFooterView(loadState);
        }
    }

    /**
     * No-op when already in the requested state. Otherwise the new-chat button slides down by the
     * animation scope, or back to 0, over 300 ms. Clickability changes immediately, before the
     * animation runs.
     */
    private void setFloatingButtonHidden(boolean hidden) {
        if (floatingHidden == hidden) return;
        else floatingHidden = hidden;

        float height = getResources().getDimension(R.dimen.floating_button_animation_scope);
        ObjectAnimator animator = ObjectAnimator.ofFloat(newChatButton, "translationY", floatingHidden ? height : 0).setDuration(300);
        animator.setInterpolator(interpolator);
        newChatButton.setClickable(!hidden);
        animator.start();
    }

    @Override
    public void onMemberProfilesUpdated(BackgroundTask.TaskExecutor host, TTTalkContent.UserInfo[] users) { // 通知头像变动
        if (isAdded() == false) return;

        for (TTTalkContent.ChatRoom room : rooms) {
            // Only rooms of types 20, 40 or 51 with exactly two members are checked; member 0 is
            // compared with each updated profile and receives the new thumbnail URL and version.
            if ((room.type == 20 || room.type == 40 || room.type == 51) && room.getMemberCount() == 2) {
                TTTalkContent.UserInfo other = room.getMembers().get(0);
                for (TTTalkContent.UserInfo user : users) {
                    if (user.userId != null && user.userId.equals(other.userId)) { // 有数据更新
                        other.thumbUrl = user.thumbUrl;
                        other.version = user.version;
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRoomUpdated(BackgroundTask.TaskExecutor host, TTTalkContent.ChatRoom room) {
        if (isAdded() == false) return;
        TTTalkContent.ChatRoom inRoom = findRoomByTopic(room.topic);
        if (inRoom != null) {
            // Copies the type first, because it decides whether forum group info (type 10) or the
            // member list is taken from the update.
            inRoom.type = room.type;
            if (inRoom.type == 10) {
                inRoom.setGroupInfo(room.getGroupInfo());
            } else {
                inRoom.setMembers(room.getMembers());
            }
            if (Logger.enabled) Logger.info(TAG, "onChattRoomUpdated - change room=" + room.toString());
            // 不用配置inRoom.lastMessage和inRoom.lastTime 不用排序
            adapter.notifyDataSetChanged();
        }
    }

    // 搜索框被触摸过时隐藏键盘
    @Override
    public boolean isAutoRefreshEnabled() {
        // Despite the name, this hides the soft keyboard once after the search box has been
        // touched and reports whether it did. The scroll and refresh listeners call it for that
        // effect.
        if (isAdded() && searchTouched) {
            InputUtils.hideKeyboard(activity, searchEditText);
            searchTouched = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoadMoreEnabled() {
        // While filtering, load-more is refused and the search text is cleared, which ends the
        // filter through `searchWatcher`. If the keyboard was just hidden, the clearing waits 200
        // ms.
        if (rooms.isFiltering()) {
            if (isAutoRefreshEnabled()) listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchEditText.setText("");
                }
            }, 200);
            else searchEditText.setText("");
            return false;
        }
        return true;
    }

    /**
     * Uses the cached composed bitmap for the topic if present. Otherwise it starts a task with
     * the first two, three or four member thumbnails; a room with four or more members uses only
     * the first four. With fewer than two members nothing starts and the caller's default image
     * stays.
     */
    public void loadRoomThumbnail(TTTalkContent.ChatRoom room, ImageView imageView) {
        Bitmap bitmap = thumbCache.get2(room.topic);
        if (bitmap != null) { // 使用缓存头像
            imageView.setImageBitmap(bitmap);
        } else { // 创建图片头像
            if (room.getMemberCount() == 2) { // 2个成员
                ArrayList<TTTalkContent.UserInfo> members = room.getMembers();
                DownloadThumbTask task = new DownloadThumbTask(taskHost, room.topic, members.get(0).thumbUrl, members.get(1).thumbUrl);
                task.start();
            } else if (room.getMemberCount() == 3) { // 3个成员
                ArrayList<TTTalkContent.UserInfo> members = room.getMembers();
                DownloadThumbTask task = new DownloadThumbTask(taskHost, room.topic, members.get(0).thumbUrl, members.get(1).thumbUrl, members.get(2).thumbUrl);
                task.start();
            } else if (room.getMemberCount() >= 4) { // 全部成员（大于4，只显示前4个头像）
                ArrayList<TTTalkContent.UserInfo> members = room.getMembers();
                DownloadThumbTask task = new DownloadThumbTask(taskHost, room.topic, members.get(0).thumbUrl, members.get(1).thumbUrl, members.get(2).thumbUrl, members.get(3).thumbUrl);
                task.start();
            }
        }
    }

    private class LoadRoomsTask extends AsyncTask<Void, Void, ArrayList<TTTalkContent.ChatRoom>> {
        @Override
        protected ArrayList<TTTalkContent.ChatRoom> doInBackground(Void... params) {
            // Reads all stored rooms on a background thread.
            return chatStore.getAllRooms();
        }
        @Override
        protected void onPostExecute(ArrayList<TTTalkContent.ChatRoom> rooms2) {
            // Stored rooms are shown at once if any exist. Either way, the server list is then
            // fetched with request id 0 so the stored data is refreshed.
            if (rooms2.isEmpty() == false) {
                rooms.addAll(rooms2);
                adapter.notifyDataSetChanged();
                if (listView.getFooterViewsCount() > 0) listView.removeFooterView(loadState);
            }
            // fetch server latest data
            ServerApis.fetchChatRoomById(activity, 0, userId, requestCallback);
        }
        /**
         * Runs the task through `AppUtils.runTask` with no parameters.
         */
        public void execute() {
            AppUtils.runTask(this, new Void[0]);
        }
    }

    // Filter list for searching and selection mode
    private class RoomFilterList extends ArrayList<TTTalkContent.ChatRoom> {
        private ArrayList<TTTalkContent.ChatRoom> filteredRooms = new ArrayList<>();
        private boolean selectionMode = false;
        private boolean filterActive = false;
        private String filterText = null;

        @Override
        public boolean addAll(Collection<? extends TTTalkContent.ChatRoom> collection) {
            // `addAll` of a collection replaces the whole content rather than appending. An active
            // filter is then re-run so the filtered view reflects the new rooms.
            super.clear();
            boolean added = super.addAll(collection);
            if (filterActive) applyFilter(filterText); // 按照以前的设置来设置
            return added;
        }

        public void applyFilter(String text) { // 过滤搜索
            filterText = text;
            filteredRooms.clear();
            // An empty string or a lone comma switches filtering off. Any other text disables
            // pull-to-refresh, hides the new-chat button and keeps rooms with a non-empty search
            // text that matches.
            if (TextUtils.isEmpty(text) == false && text.equals(",") == false) {
                filterActive = true;
                refreshLayout.setEnabled(false);
                setFloatingButtonHidden(true);
                for (TTTalkContent.ChatRoom room : this) {
                    if (TextUtils.isEmpty(room.getSearchText()) == false) {
                        String name = room.getSearchText();
                        String value2 = name.toLowerCase();
                        // A room matches if its search text contains the query as typed, its
                        // lowercase form contains it, or `StringMatcher` accepts it. For example,
                        // query "ab" matches name "ABC" through the lowercase form "abc".
                        if (name.contains(text) || value2.contains(text) || AppUtils.StringMatcher.matches(value2, text)) {
                            filteredRooms.add(room);
                        }
                    }
                }
            } else {
                filterActive = false;
                refreshLayout.setEnabled(true);
                setFloatingButtonHidden(false);
            }
        }

        public boolean isFiltering() {
            return filterActive;
        }

        @Override
        public TTTalkContent.ChatRoom get(int index) {
            if (filterActive) return filteredRooms.get(index);
            return super.get(index);
        }

        @Override
        public boolean remove(Object object) {
            if (filterActive) return filteredRooms.remove(object);
            return super.remove(object);
        }

        @Override
        public TTTalkContent.ChatRoom remove(int index) {
            // Removing by index always uses the full list's index and then drops the same room
            // from the filtered view.
            TTTalkContent.ChatRoom room = super.remove(index);
            if (filterActive) filteredRooms.remove(room);
            return room;
        }

        @Override
        public int size() {
            if (filterActive) return filteredRooms.size();
            return super.size();
        }
    }

    // Composes a group thumbnail from the first two to four member thumbnails
    private class DownloadThumbTask extends BackgroundTask<Void, Void, Bitmap> {
        private String topic = null;
        private String[] thumbUrls;

        public DownloadThumbTask(BackgroundTask.TaskExecutor host, String mTopic, String thumb1, String thumb2) {
            super(host);
            this.topic = mTopic;
            thumbUrls = new String[]{thumb1, thumb2};
        }

        public DownloadThumbTask(BackgroundTask.TaskExecutor host, String mTopic, String thumb1, String thumb2, String thumb3) {
            super(host);
            this.topic = mTopic;
            thumbUrls = new String[]{thumb1, thumb2, thumb3};
        }

        public DownloadThumbTask(BackgroundTask.TaskExecutor host, String mTopic, String thumb1, String thumb2, String thumb3, String thumb4) {
            super(host);
            this.topic = mTopic;
            thumbUrls = new String[]{thumb1, thumb2, thumb3, thumb4};
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                Paint paint = new Paint();
                Rect src = new Rect(0, 0, 0, 0);
                Rect dst = new Rect(0, 0, 0, 0);
                if (thumbUrls.length == 2) {
                    Bitmap bitmap1 = ImageLoader.loadUserThumbBitmap(glideManager, ServerApis.resolveUrl(thumbUrls[0]));
                    Bitmap bitmap2 = ImageLoader.loadUserThumbBitmap(glideManager, ServerApis.resolveUrl(thumbUrls[1]));
                    // A member avatar that fails to load is replaced by the default user image, so
                    // the composition always has every tile.
                    if (bitmap1 == null) {
                        bitmap1 = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_user_thumb)).getBitmap();
                    }
                    if (bitmap2 == null) {
                        bitmap2 = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_user_thumb)).getBitmap();
                    }

                    Bitmap newBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(newBitmap);
                    // Two members: the middle half of each avatar's width fills one half of the
                    // thumbnail. For a 100 px wide avatar, offset is 25 and the source columns 25
                    // to 75 are drawn into the left half.
                    int offset = bitmap1.getWidth() / 4;
                    src.set(offset, 0, offset * 3, bitmap1.getHeight());
                    dst.set(0, 0, thumbWidth / 2, thumbHeight);
                    canvas.drawBitmap(bitmap1, src, dst, paint);

                    offset = bitmap2.getWidth() / 4;
                    src.set(offset, 0, offset * 3, bitmap2.getHeight());
                    dst.set(thumbWidth / 2, 0, thumbWidth, thumbHeight);
                    canvas.drawBitmap(bitmap2, src, dst, paint);

                    return newBitmap;
                } else if (thumbUrls.length == 3) {
                    Bitmap bitmap1 = ImageLoader.loadUserThumbBitmap(glideManager, ServerApis.resolveUrl(thumbUrls[0]));
                    Bitmap bitmap2 = ImageLoader.loadUserThumbBitmap(glideManager, ServerApis.resolveUrl(thumbUrls[1]));
                    Bitmap bitmap3 = ImageLoader.loadUserThumbBitmap(glideManager, ServerApis.resolveUrl(thumbUrls[2]));
                    if (bitmap1 == null) {
                        bitmap1 = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_user_thumb)).getBitmap();
                    }
                    if (bitmap2 == null) {
                        bitmap2 = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_user_thumb)).getBitmap();
                    }
                    if (bitmap3 == null) {
                        bitmap3 = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_user_thumb)).getBitmap();
                    }

                    Bitmap newBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(newBitmap);
                    // Three members: the middle half of the first avatar's height fills the top
                    // half. The other two avatars are scaled into the bottom-left and bottom-right
                    // quarters.
                    int offset = bitmap1.getHeight() / 4;
                    src.set(0, offset, bitmap1.getWidth(), offset * 3);
                    dst.set(0, 0, thumbWidth, thumbHeight / 2);
                    canvas.drawBitmap(bitmap1, src, dst, paint);

                    src.set(0, 0, bitmap2.getWidth(), bitmap2.getHeight());
                    dst.set(0, thumbHeight / 2, thumbWidth / 2, thumbHeight);
                    canvas.drawBitmap(bitmap2, src, dst, paint);

                    src.set(0, 0, bitmap3.getWidth(), bitmap3.getHeight());
                    dst.set(thumbWidth / 2, thumbHeight / 2, thumbWidth, thumbHeight);
                    canvas.drawBitmap(bitmap3, src, dst, paint);

                    return newBitmap;
                } else {
                    Bitmap bitmap1 = ImageLoader.loadUserThumbBitmap(glideManager, ServerApis.resolveUrl(thumbUrls[0]));
                    Bitmap bitmap2 = ImageLoader.loadUserThumbBitmap(glideManager, ServerApis.resolveUrl(thumbUrls[1]));
                    Bitmap bitmap3 = ImageLoader.loadUserThumbBitmap(glideManager, ServerApis.resolveUrl(thumbUrls[2]));
                    Bitmap bitmap4 = ImageLoader.loadUserThumbBitmap(glideManager, ServerApis.resolveUrl(thumbUrls[3]));
                    if (bitmap1 == null) {
                        bitmap1 = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_user_thumb)).getBitmap();
                    }
                    if (bitmap2 == null) {
                        bitmap2 = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_user_thumb)).getBitmap();
                    }
                    if (bitmap3 == null) {
                        bitmap3 = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_user_thumb)).getBitmap();
                    }
                    if (bitmap4 == null) {
                        bitmap4 = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_user_thumb)).getBitmap();
                    }

                    Bitmap newBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(newBitmap);
                    // Four members: each whole avatar is scaled into one quarter, in the order
                    // top-left, top-right, bottom-left, bottom-right.
                    src.set(0, 0, bitmap1.getWidth(), bitmap1.getHeight());
                    dst.set(0, 0, thumbWidth / 2, thumbHeight / 2);
                    canvas.drawBitmap(bitmap1, src, dst, paint);

                    src.set(0, 0, bitmap2.getWidth(), bitmap2.getHeight());
                    dst.set(thumbWidth / 2, 0, thumbWidth, thumbHeight / 2);
                    canvas.drawBitmap(bitmap2, src, dst, paint);

                    src.set(0, 0, bitmap3.getWidth(), bitmap3.getHeight());
                    dst.set(0, thumbHeight / 2, thumbWidth / 2, thumbHeight);
                    canvas.drawBitmap(bitmap3, src, dst, paint);

                    src.set(0, 0, bitmap4.getWidth(), bitmap4.getHeight());
                    dst.set(thumbWidth / 2, thumbHeight / 2, thumbWidth, thumbHeight);
                    canvas.drawBitmap(bitmap4, src, dst, paint);

                    return newBitmap;
                }
            } catch (Exception e) {
                Logger.error(TAG, "DownloadThumbTask.doInBackground - Exception=" + e.getMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Only successful results are cached. The row is looked up again by topic because the
            // view that started the task may have been recycled or scrolled away.
            if (result != null) {
                thumbCache.put(topic, result);
                ChatRoomViewHolder holder = findViewHolderByTopic(topic); // 通过会话号获取对应的ViewHolder
                if (holder != null) holder.thumbView.setImageBitmap(result);
            }
        }
    }

    /**
     * Host callbacks for the title close button and the new-chat button.
     */
    public interface ChatRoomListener {
        void onBackClick(ChattListFragment fragment); // 关闭
        void onNewChatClick(ChattListFragment fragment); // 新建Chatt群组
    }

    /**
     * Holds one row's views and its room; it is stored as the row view's tag and read back by
     * click handlers and `findViewHolderByTopic`.
     */
    private static class ChatRoomViewHolder extends RecyclerView.ViewHolder {
        public TTTalkContent.ChatRoom room;
        public CircleImageView thumbView = null;
        public TextView nameText = null;
        public TextView memberCountText = null;
        public TextView dateText = null;
        public TextView messageText = null;
        public TextView unreadText = null;

        public View checkLayout = null;
        public CheckBox checkBox = null;

        public ChatRoomViewHolder(View itemView) {
            super(itemView);
            thumbView = (CircleImageView) ViewFinder.findChildView(itemView, R.id.room_thumb_image);
            nameText = (TextView) ViewFinder.findChildView(itemView, R.id.room_name_text);
            memberCountText = (TextView) ViewFinder.findChildView(itemView, R.id.member_count_text);
            dateText = (TextView) ViewFinder.findChildView(itemView, R.id.date_text);
            messageText = (TextView) ViewFinder.findChildView(itemView, R.id.message_text);
            unreadText = (TextView) ViewFinder.findChildView(itemView, R.id.unread_count_text);
            checkLayout = ViewFinder.findChildView(itemView, R.id.chatt_room_item_chk_layout);
            checkBox = (CheckBox) ViewFinder.findChildView(itemView, R.id.chatt_room_item_chk);
        }

        /**
         * Shows the check box only in selection mode and only for rooms that are not forums (type
         * 10). `holder.room` must already be set before this is called.
         */
        public void bindCheckState(ChatRoomViewHolder holder, boolean show, boolean selected) {
            // 选择模式下，除公共号外都可以多选
            if (show && holder.room.type != 10) {
                holder.checkLayout.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(selected);
            } else {
                holder.checkLayout.setVisibility(View.GONE);
            }
        }
    }
}
