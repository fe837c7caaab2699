package com.lorsatix.mthink.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.common.NotificationController;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.SlidingPageStack;
import com.lorsatix.mthink.ui.view.EditTextInputChatt;
import com.lorsatix.mthink.ui.view.PanelGridMenu;
import com.lorsatix.mthink.ui.view.UiListView;
import ui.adapter.ListAdapterBase;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.PopupDialogs;
import app.http.HttpRequests;
import app.http.ServerApis;
import app.http.TaskUtils;
import com.lorsatix.mthink.activity.AppLog;
import messenger.ChatRepository;
import popup.AttachPopup;
import app.settings2.SettingsStore;
import app.profile.ChatConnection;
import app.response.ErrorResponse;
import settings.AppConfig;
import app.util.AppUtils;
import app.util.DisplayUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Activity 채팅 - 채팅방 화면
 */
public class ChattActivity extends TTTalkActivity {

    // Title Bar
    /** 이전 버튼 */
    private Button prevButton = null;
    /** 방정보 버튼 */
    private Button nextButton = null;
    /** 더보기 버튼 */
    private Button moreButton = null;
    private View headerView;
    private View footerView;
    private Button extraButton;


    private int lastSelection;

    /** 100dp 미리 계산해두기 - UI 개발시 MaxWidth를 미리 계산해 놓을 수 있으면 좋음 */
    private final int dp100Px = DisplayUtils.dpToPx(100.f);

    /** Inflater */
    private LayoutInflater inflater = null;

    /** 채팅창 페널 */
    private SlidingPageStack chatPanel = null;

    /** 리소스 */
    private Resources resources = null;

    /** 타이틀바의 채팅방 명 */
    private TextView titleView = null;
    /** 채팅방 타입에 따라 텍스트를 변경하기 위해 액션 버튼 */
    private Button actionButton = null;

    private Button attachButton = null;
    private Button attachButton2 = null;
    /** 채팅 에디트 페널 */
    private View editPanel = null;
    private EditText messageInput = null;
    UiListView chatListView = null;
    private Button attachButton4 = null;
    private View attachLayer = null;
    private ImageView attachImage = null;
    private EditTextInputChatt chatInput = null;
    private View emptyView = null;

    private AttachPopup keyboardHelper = null;

    private ViewGroup extraPanel = null;
    private PanelGridMenu attachMenu = null;

    private DrawerLayout drawerLayout = null;
    private View drawerContent = null;

    private UiListView searchListView = null;

    // database & webservices

    /** 채팅방 정보 */
    TTTalkContent.ChatRoom chatRoom = null;


    /** 데이터 어댑터(Chatt) */
    ListAdapterBase messageAdapter = null;
    /** 데이터 어댑터(Member) */
    private ListAdapterBase memberAdapter = null;
    /** 데이터 목록 */
    final ArrayList<TTTalkContent.ChatMessage> messages = new ArrayList<TTTalkContent.ChatMessage>();
    /** 데이터베이스 객체 */
    final TTTalkContent.ContentStore chatStore = TTTalkContent.ContentStore.getInstance();
    private RequestManager glideManager = null;
    /** 파일 선택 핼퍼 */
    private NotificationController fileHelper = null;
    /** 채팅방 메신져 클라이언트 */
    ChatRepository chatMessenger = null;
    /** 현재 사용자ID */
    final String currentUserId = AppConfig.DeviceInfo.getEmail();


    private String searchKeyword = null;
    /** 검색중인 메시지 ID */
    private long searchCurrentId = TTTalkActivity.lastId;

    /** 검색중인 메시지 ID */
    private long conversationId = TTTalkActivity.lastId;

    /** 방 생성 웹서비스 요청  */
    private HttpRequests.HttpTaskAsync makeRoomTask = null;

    private final HashSet<String> readerEnabledIds = new HashSet<String>();
    /** 1, 1:N 확인 숫자 관련 해시맵 */
    final ConcurrentHashMap<String, HashSet<String>> mapReaders = new ConcurrentHashMap<String, HashSet<String>>();

    boolean memberPopOpened = false;
    private boolean drawerOpenPending = false;
    // Activity Variables End


    // 프로그래스 바
    private BaseDialog progressDialog = null;

    private final ArrayList<MessageLoadTask> memberTasks = new ArrayList<MessageLoadTask>();

    // 방이 없거나 인원 추가가 필요하면 먼저 요청하고, 아니면 바로 전송한다.
    private void launchUploadFile(int messageType, Uri[] fileUris, String textContent) {

        // 방이 없기때문에 새로 생성한다
        if (TextUtils.isEmpty(chatRoom.topic)) {

            if (AppLog.debugEnabled || AppLog.traceEnabled)
                AppLog.debug("ChattActivity", "launchUploadFile- "//
                        + " topic is empty, so i will send message after creating room");

            // Only one room-create or member-add request may be in flight at a time. A second send
            // while it runs is dropped rather than queued, so the caller's message is not kept.
            if (TaskUtils.isRunning(makeRoomTask)) {
                AppLog.debug("ChattActivity", "launchUploadFile - MakeRoom Task is running !!!");
                return;
            }

            // Without a messenger connection nothing is queued or requested; the user is told to
            // reconnect and the message is discarded.
            if (chatMessenger.isConnected() == false) {

                DialogHelper.create(this, 4278190080L,//
                        com.lorsatix.mthink.hywu.R.string.chatt_zone_info_reconnect, null).show();
                return;
            }

            // The message is queued before the create request starts, so the response handler can
            // find and send it once the room has a topic. If the request is never issued, the
            // entry stays in memberTasks.
            memberTasks.add(new MessageLoadTask(messageType, fileUris, textContent));

            // 방 생성을 호출한다.
            if (chatRoom.getUserCount() == 1) {

                // 1 : 1 로 방을 생성하는 경우
                String[] names = TTTalkContent.UserInfo.toIdArray(chatRoom.getUsers());
                makeRoomTask = ServerApis.createChatRoom(this, 2, 20, currentUserId, names, httpListener);

            } else {

                // 1 : N 로 방을 생성하는 경우
                String[] names = TTTalkContent.UserInfo.toIdArray(chatRoom.getUsers());
                makeRoomTask = ServerApis.createChatRoom(this, 3, 30, currentUserId, names, httpListener);
            }

        } else {

            if (TaskUtils.isRunning(makeRoomTask)) {
                AppLog.debug("ChattActivity", "launchUploadFile - MakeRoom Task is running !!!");
                return;
            }

            if (chatMessenger.isConnected() == false) {

                DialogHelper.create(this, 4278190080L, //
                        com.lorsatix.mthink.hywu.R.string.chatt_zone_info_reconnect, null).show();
                return;
            }

            final int roomType = chatRoom.type;
            // Room types 40 and 51 are the only existing-room cases that first add the room's
            // users on the server; the message is queued in memberTasks and sent from the response
            // path instead of immediately.
            if (roomType != 40 && roomType != 51) {

                // 일반적인 채팅 메시지를 전송한다.
                AppUtils.execute(new MessageLoadTask(messageType, fileUris, textContent), new Void[0]);

            } else {

                // 채팅방 사람인원 추가가 필요한 경우
                memberTasks.add(new MessageLoadTask(messageType, fileUris, textContent));

                // 채팅방에 사람인원을 추가한다.
                String[] names = TTTalkContent.UserInfo.toIdArray(chatRoom.getUsers());
                // The add-members request reuses makeRoomTask, so the running check above also
                // blocks sends while members are being added.
                makeRoomTask = ServerApis.addChatMembers(this, 7, currentUserId, chatRoom.topic, names, httpListener);
            }
        }
    }

    /**
     * read 해시맵 관련 함수들
     */
    final void popMapReader(final String userId, final String key) {

        // An empty key is only logged; a user entry is never removed for it.
        if (!TextUtils.isEmpty(key)) {

            HashSet<String> readerIds = null;
            if (mapReaders.containsKey(userId)) {
                readerIds = mapReaders.get(userId);
                readerIds.remove(key);
                // The user's entry is dropped once their last key is removed, so containsKey in
                // mapReaders means "has at least one pending key".
                if (readerIds.isEmpty())
                    mapReaders.remove(userId);
                if (AppLog.debugEnabled)
                    AppLog.debug("ChattActivity", "popMapReader - mMapReader.size=" + mapReaders.size() + ", readerId=" + userId + ", clientId=" + key);
            }
        } else {
            AppLog.warn("ChattActivity", "popMapReader - clientId is NULL");
        }
    }

    final void putMapReader(final String userId, final String key) {

        // The current user and empty ids are never tracked as readers, so one's own reads do not
        // count.
        if (!TextUtils.isEmpty(userId) && !currentUserId.equals(userId)) {

            if (!TextUtils.isEmpty(key)) {

                // readerEnabledIds caches users already confirmed as members. Later keys for them
                // skip the group or room membership lookup.
                if (readerEnabledIds.contains(userId)) {
                    if (mapReaders.containsKey(userId))
                        mapReaders.get(userId).add(key);
                    else {
                        final HashSet<String> set = new HashSet<String>();
                        set.add(key);
                        mapReaders.put(userId, set);
                    }
                } else {

                    // For room type 10, membership is checked against the room's group in the
                    // store. A room without a group ignores the key and caches nothing.
                    if (chatRoom.type == 10) {

                        final TTTalkContent.GroupInfo g = chatRoom.getGroup();
                        if (g == null)
                            return;

                        // A non-member is not added to readerEnabledIds, so every later key for
                        // that user repeats this lookup.
                        boolean enabled = chatStore.isGroupMember(g.groupId, userId);
                        if (enabled == true) {

                            if (mapReaders.containsKey(userId))
                                mapReaders.get(userId).add(key);
                            else {
                                final HashSet<String> set = new HashSet<String>();
                                set.add(key);
                                mapReaders.put(userId, set);
                            }
                            readerEnabledIds.add(userId);
                        }
                    } else if (chatRoom.containsUser(userId) == true) {

                        if (mapReaders.containsKey(userId))
                            mapReaders.get(userId).add(key);
                        else {
                            final HashSet<String> set = new HashSet<String>();
                            set.add(key);
                            mapReaders.put(userId, set);
                        }
                        readerEnabledIds.add(userId);
                    }
                }
            } else {
                AppLog.warn("ChattActivity", "putMapReader - clientId is NULL");
            }
        }
    }

    final void refreshChatList() {
        messageAdapter.notifyDataSetChanged();
        // At the bottom, the list follows new messages. With an empty list this selects -1.
        if (chatListView.isAtBottom()) {
            chatListView.setSelection(messages.size() - 1);
        } else {
            final int lastIndex = messages.size() - 1;
            if (lastIndex >= 0) {
                final TTTalkContent.ChatMessage lastMessage = messages.get(lastIndex);
                // When scrolled up, the newest message is shown in the attach button as a preview.
                // This only happens if someone else sent it and its readState is 1.
                if (lastMessage != null && !currentUserId.equals(lastMessage.senderId) && lastMessage.readState == 1) {
                    if (attachButton4.getVisibility() != View.VISIBLE) {
                        attachButton4.setVisibility(View.VISIBLE);
                    }
                    // The preview text is set in a posted runnable, so the user lookup runs after
                    // the current layout pass. It captures lastMessage as it was when posted.
                    this.chatListView.post(new Runnable() { //
                        @Override
                        public void run() {
                            final TTTalkContent.UserInfo userInfo = chatStore.findUser(lastMessage.senderId);
                            if (userInfo != null && !TextUtils.isEmpty(userInfo.userName)) {
                                attachButton4.setText(String.format("%s : %s", userInfo.userName, lastMessage.getSummary()));
                            } else {
                                attachButton4.setText(lastMessage.getSummary());
                            }
                        }
                    });
                }
            }
        }
    }

    private void runTaskDeleteChatts() {
        AppLog.debug("ChattActivity", "runTaskDeleteChatts - start");
        // Deletion runs off the UI thread. The in-memory list is only cleared in onPostExecute on
        // success, so a failed delete keeps the visible messages.
        AppUtils.execute(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    final String topic = chatRoom.topic;
                    // Without a topic, the room does not exist on the server yet and there is
                    // nothing stored to clear.
                    if (TextUtils.isEmpty(topic)) {
                        AppLog.warn("ChattActivity", "clearChatts - topic is NULL !!!");
                        return Boolean.FALSE;
                    }
                    // DB에서 대화 내용을 삭제한다.
                    chatStore.clearChats(topic, currentUserId);
                    final Uri uri = TTTalkContent.ChatMessage.topicUri(topic);
                    getContentResolver().delete(uri, null, null);
                } catch (Exception e) {
                    AppLog.error("ChattActivity", "clearChatts - Exception=" + e.getMessage(), e);
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    messages.clear();
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }, new Void[0]);
    }

    // 마지막 항목이 보이는 중이면 목록 끝으로 이동한다.
    private void scrollToBottomIfLastVisible() {
        // The jump only happens if the last item was already visible, so a user reading older
        // messages is not moved. It is posted so it runs after the list has laid out new rows.
        final int lastPosition = messageAdapter.getCount() - 1;
        if (lastPosition == chatListView.getLastVisiblePosition()) {
            chatListView.post(new Runnable() {
                @Override
                public void run() {
                    chatListView.setSelection(lastPosition);
                }
            });
        }
    }

    // 상담 내용을 텍스트로 모아 대화 상대 정보와 함께 전송한다.
    private void sendCounselLog(int counselType) {
        final ListAdapterBase adapter = memberAdapter;
        // An empty or missing member adapter goes straight to the "no partner" dialog below.
        if (adapter != null && adapter.getCount() > 0) {

            // 나를 제외한 첫 번째 대화 상대
            TTTalkContent.UserInfo partner = null;
            // The partner is the first room user who is not the current user; with several others,
            // the rest are ignored.
            for (TTTalkContent.UserInfo user : chatRoom.getUsers()) {
                if (!currentUserId.equals(user.userId)) {
                    partner = user;
                    break;
                }
            }

            if (partner != null && !TextUtils.isEmpty(partner.userId)) {
                final String partnerId = partner.userId;
                final ArrayList<TTTalkContent.ChatMessage> list = chatStore.getMessages(chatRoom.topic);
                final StringBuilder builder = new StringBuilder();
                for (TTTalkContent.ChatMessage message : list) {
                    try {
                        final int contentType = message.contentType;
                        // Image (2), file (4) and video (3) messages log their summary plus the
                        // file URL. All other types log their text. A cast that fails for a
                        // mismatched class only skips that message.
                        if (contentType == 2) {
                            final TTTalkContent.ChatImageMessage msg = (TTTalkContent.ChatImageMessage) message;
                            builder.append(String.format("%s : [%s] %s\n", message.senderName, message.getSummary(), ServerApis.getFileUrl(msg.filePath)));
                            continue;
                        }
                        if (contentType == 4) {
                            final TTTalkContent.ChatFileMessage msg = (TTTalkContent.ChatFileMessage) message;
                            builder.append(String.format("%s : [%s] %s\n", message.senderName, message.getSummary(), ServerApis.getFileUrl(msg.filePath)));
                            continue;
                        }
                        if (contentType == 3) {
                            final TTTalkContent.ChatVideoMessage msg = (TTTalkContent.ChatVideoMessage) message;
                            builder.append(String.format("%s : [%s] %s\n", message.senderName, message.getSummary(), ServerApis.getFileUrl(msg.filePath)));
                            continue;
                        }
                        builder.append(String.format("%s : %s\n", message.senderName, message.getText()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                final String log = builder.toString();
                // If no messages produced text, nothing is sent and a dialog is shown instead.
                if (TextUtils.isEmpty(log)) {
                    DialogHelper.createWithMessage(this, 4278190080L, "\uc0c1\ub2f4\ub0b4\uc6a9\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.", null).show();
                    return;
                }
                progressDialog.show();
                // progressDialog is shown before the request; the request's response handler is
                // expected to dismiss it.
                ServerApis.sendChatLog(this, 9, chatRoom.getRoomName(), log, String.valueOf(counselType),
                        TTTalkContent.ChatRoom.getRoomKey(chatRoom.topic), partnerId, httpListener);
                return;
            }
        }
        DialogHelper.createWithMessage(this, 4278190080L,
                "\ub300\ud654 \uc0c1\ub300\uac00 \uc874\uc7ac \ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.", null).show();
    }

    /** NOTE:
     * 채팅 목록 리스트 어댑터
     */
    private final ListAdapterBase.ViewProvider messageGetView = new ListAdapterBase.ViewProvider() {

        @Override
        public View createView(final ListAdapter adapter, final int position, View view, ViewGroup parent) {

            MessageViewHolder holder = null;

            // This is the standard convertView recycling. The holder is stored in the tag, so
            // every branch below must reset each field it touches, or values from a previously
            // bound row show through.
            if (view == null) {
                view = inflater.inflate(com.lorsatix.mthink.hywu.R.layout.item_chatt_message, parent, false);
                holder = new MessageViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (MessageViewHolder) view.getTag();
            }

            final TTTalkContent.ChatMessage message = (TTTalkContent.ChatMessage) adapter.getItem(position);
            holder.item = message;

            final int viewType = getItemViewType(message);
            final int messageType = message.contentType;
            // The date header always shows for the first row. Later rows decide from the pair with
            // the previous message.
            if (position == 0) {
                holder.showDate(true, message.createdAt);

            } else {
                final TTTalkContent.ChatMessage prevMessage = (TTTalkContent.ChatMessage) adapter.getItem(position - 1);
                holder.showDate(isOlderUnreadPair(prevMessage, message), message.createdAt);
            }

            switch (viewType) {
                // View type 0 is a system message, 1 is a message from others (left side), and
                // anything else is the user's own (right side).
                case 0: {
                    holder.systemLayout.setVisibility(View.VISIBLE);
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightLayout.setVisibility(View.GONE);
                    holder.bindSystem((TTTalkContent.OutgoingMessage) message);
                } break;
                case 1: {
                    holder.systemLayout.setVisibility(View.GONE);
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.rightLayout.setVisibility(View.GONE);
                    holder.nameView.setVisibility(View.VISIBLE);
                    holder.profileView.setVisibility(View.VISIBLE);
                    holder.nameView.setText(message.senderName);

                    // With this setting on, the stored user's name and title replace the name
                    // carried on the message.
                    if (AppConfig.UserSettings.isAutoSaveEnabled() == true) {

                        final TTTalkContent.UserInfo userInfo = chatStore.findUser(message.senderId);
                        if (userInfo != null) {
                            holder.nameView.setText(AppUtils.formatUserName(userInfo.userName, userInfo.userTitle));
                        }
                    }
                    ImageLoader.loadImage(glideManager, ServerApis.getFileUrl(message.senderImage), holder.profileView);

                    switch (messageType) {
                        case 1: { //left
                            // Keyword highlighting applies only while the search bar is open and
                            // this message is among the search hits.
                            if (isSearchBarVisible() == true//
                                    && containsSearchId(message.id)) {
                                holder.bindLeftTextWithKeyword((TTTalkContent.OutgoingMessage) message, searchKeyword);
                            } else {
                                holder.bindLeftText((TTTalkContent.OutgoingMessage) message);
                            }
                        } break;
                        case 2: {
                            holder.bindLeftImage(glideManager, (TTTalkContent.ChatImageMessage) message);
                            if (AppLog.debugEnabled) {
                                AppLog.debug("ChattActivity", "onGetListView - [VIEW_TYPE_LEFT | CONTENT_IMAGE] mImageUrl=" + ((TTTalkContent.ChatImageMessage) message).getImageUrl());
                            }
                        } break;
                        case 3: {
                            holder.bindLeftVideo(glideManager, (TTTalkContent.ChatVideoMessage) message);
                        } break;
                        case 4: {
                            holder.bindLeftFile((TTTalkContent.ChatFileMessage) message);
                        } break;
                        default:
                            break;
                    }
                    //left
                    holder.leftTimeView.setText(AppUtils.formatTime(ChattActivity.this, message.createdAt));
                    // Only the left-side message whose id equals conversationId is highlighted.
                    holder.setHighlighted(conversationId == message.id//
                            ? true//
                            : false//
                    );
                    // Left rows clear the tags and click listeners that a recycled right row may
                    // have set, so tapping them does nothing.
                    holder.leftTimeView.setTag(null);
                    holder.leftTimeView.setOnClickListener(null);
                    holder.leftInfoView.setText("");
                    holder.leftInfoView.setTag(null);
                    holder.leftInfoView.setOnClickListener(null);
                    break;
                }
                default: {
                    holder.systemLayout.setVisibility(View.GONE);
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightLayout.setVisibility(View.VISIBLE);
                    switch (messageType) {
                        case 1: {
                            //right error
                            final TTTalkContent.OutgoingMessage msg = (TTTalkContent.OutgoingMessage) message;
                            if (isSearchBarVisible() == true//
                                    && containsSearchId(message.id)) {
                                holder.bindRightTextWithKeyword(msg, searchKeyword);
                            } else {
                                holder.bindRightText(msg);
                                AppLog.debug("ChattActivity", "mSearchCurrentId =" + searchCurrentId + ", item.mId =" + message.id + ", textContent =" + msg.text);
                            }

                            holder.bindSendState(msg);
                            break;
                        }
                        case 2: {
                            //right error
                            final TTTalkContent.ChatImageMessage msg = (TTTalkContent.ChatImageMessage) message;
                            holder.bindRightImage(glideManager, msg);
                            holder.bindSendState(msg);
                            holder.bindUploadState(msg);
                            break;
                        }
                        //videoMessage
                        case 3: {
                            //right error
                            final TTTalkContent.ChatVideoMessage msg = (TTTalkContent.ChatVideoMessage) message;
                            holder.bindRightVideo(glideManager, msg);
                            holder.bindSendState(msg);
                            holder.bindUploadState(msg);
                            break;
                        }

                        case 4: {
                            //right error
                            final TTTalkContent.ChatFileMessage msg = (TTTalkContent.ChatFileMessage) message;
                            holder.bindRightFile(msg);
                            holder.bindSendState(msg);
                            holder.bindUploadState(msg);
                            break;
                        }
                        default:
                            break;
                    }
                    // right error
                    holder.rightTimeView.setText(AppUtils.formatTime(ChattActivity.this, message.createdAt));
                    // Right rows are never highlighted.
                    holder.setHighlighted(false);
                    // An unread count of 0 shows no read label. Otherwise the count is formatted
                    // into the label resource.
                    if (message.unreadCount == 0) {
                        holder.rightReadView.setText("");
                    } else {
                        holder.rightReadView.setText(//
                                resources.getString(com.lorsatix.mthink.hywu.R.string.chatt_zone_read_msg, message.unreadCount));
                    }

                    // The message is stored in the tag so the shared click listener knows which
                    // row was tapped.
                    holder.rightTimeView.setTag(message);
                    holder.rightReadView.setTag(message);
                    holder.rightTimeView.setOnClickListener(memberClickListener);
                    holder.rightReadView.setOnClickListener(memberClickListener);

                    // error 처리
                    holder.errorView.setTag(message);
                    // The error button offers resend or delete. Delete cancels the send, removes
                    // the local row by localId, and then removes the message from the list.
                    holder.errorView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            final TTTalkContent.ChatMessage msg = (TTTalkContent.ChatMessage) v.getTag();
                            BaseDialog dialog = DialogHelper.create(ChattActivity.this, 4278190335L,//
                                    com.lorsatix.mthink.hywu.R.string.chatt_zone_send_error_network_fail, //
                                    new DialogHelper.DialogClickListener() { //
                                        @Override
                                        public void onClick(final DialogInterface dialog, int buttonPressed) {

                                            if (buttonPressed == DialogInterface.BUTTON_POSITIVE) {
                                                retrySendMessage(msg);
                                            } else {
                                                // DB에서 삭제한다.
                                                msg.cancel();
                                                final Uri uri = TTTalkContent.ChatMessage.messageUri(msg.localId);
                                                getContentResolver().delete(uri, null, null);
                                                // Adapter 에서 데이터를
                                                // 삭제한다
                                                messages.remove(msg);
                                                messageAdapter.notifyDataSetChanged();
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.setPositiveText(com.lorsatix.mthink.hywu.R.string.chatt_zone_resend_msg);
                            dialog.setNegativeText(com.lorsatix.mthink.hywu.R.string.chatt_zone_delete_msg);
                            dialog.show();
                        }
                    });
                    break;
                }
            }
            //chatt message
            holder.setEventListener(messageEventListener);
            return view;
        }

    };

    //READ COUNT POP-UP
    private final View.OnClickListener memberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final TTTalkContent.ChatMessage msg = (TTTalkContent.ChatMessage) v.getTag();
            // The reader popup opens only while someone has not yet read the message.
            // memberPopOpened records that it was launched.
            if (msg.unreadCount > 0) {
                MemberPopActivity.startWithChatRead(ChattActivity.this, msg, 16);
                memberPopOpened = true;
            }
        }
    };

    private final ChatConnection.ResultListener sendCallback = new ChatConnection.ResultListener() {
        @Override
        public void onResult(final int result) {

            // This result and the error callback both close the progress dialog shown before the
            // request.
            progressDialog.dismiss();

            // A result of 0 means the group user list came back empty. The drawer stays closed and
            // an error is shown.
            if (result == 0) {

                drawerOpenPending = false;

                Dialog dialog = DialogHelper.create(ChattActivity.this, 4278190080L, //
                        com.lorsatix.mthink.hywu.R.string.error_empty_group_user_cache, //
                        new DialogHelper.DialogClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {

                                dialog.dismiss();
                            }
                        });

                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {

                    }
                });

                return;
            }

            drawerOpenPending = true;
            // On success, the member list is reloaded from the store for the room's group and the
            // drawer is opened if it is not already open.
            memberAdapter.setItems(chatStore.getGroupUsers(false, chatRoom.getGroup().groupId));
            memberAdapter.notifyDataSetChanged();
            if (!drawerLayout.A(drawerContent)) {

                drawerLayout.G(drawerContent);
            }
        }

        @Override
        public void onError(final ErrorResponse error) {


            progressDialog.dismiss();
            drawerOpenPending = false;
            // 세션 오류 처리
            final SettingsStore mGlobal = SettingsStore.getInstance(ChattActivity.this);
            final TTTalkContent.GroupInfo g = chatRoom.getGroup();
            // Without a group, the error is dropped silently after the progress dialog closes.
            if (g == null)
                return;

            switch (error.code) {
                // NOTE: 세션 아이디 에러
                case 40106: {
                    PopupDialogs.showError(ChattActivity.this, error, new DialogHelper.DialogClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int button) {
                            ChattActivity.this.moveTaskToBack(true);
                            if (Build.VERSION.SDK_INT > 20) {
                                ChattActivity.this.finishAndRemoveTask();
                            }
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    break;
                }
                case 40123 :
                case 40122 : {
                    // 앱을 종료한다.
                    PopupDialogs.showError(ChattActivity.this, error, new DialogHelper.DialogClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int button) {
                            ChattActivity.this.moveTaskToBack(true);
                            if (Build.VERSION.SDK_INT > 20) {
                                ChattActivity.this.finishAndRemoveTask();
                            }
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    break;
                }
                default:{

                    final String lastUpdate = mGlobal.getLastUpdate(g.groupId);
                    // 시간 설정값이 없을때
                    if (lastUpdate.equals("19700101000000") == true) {
                        final String msg = error.message;
                        final String errorMsg = TextUtils.isEmpty(msg) == true //
                                ? getResources().getString(com.lorsatix.mthink.hywu.R.string.error_empty_user_cache) //
                                : msg;

                        Dialog dialog = DialogHelper.createWithMessage(ChattActivity.this, 4278190080L, errorMsg, new DialogHelper.DialogClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {

                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });
                    } else {
                        if (!drawerLayout.A(drawerContent)) {

                            drawerLayout.G(drawerContent);
                        }
                    }
                }
                break;
            }
        }

    };

}
