package com.lorsatix.mthink.activity;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.common.NotificationController;
import com.lorsatix.mthink.common.PopupController;
import com.lorsatix.mthink.common.explore.FileItem;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.SlidingPageStack;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.EditTextInputChatt;
import com.lorsatix.mthink.ui.view.UiListView;

import ui.adapter.ListAdapterBase;
import attach.AttachPopup;
import chat.ChatRepository;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.HttpRequests;
import log.Logger;
import app.profile.ChatConnection;
import app.profile.ChatMessageSender;
import app.profile.ProfileViewer;
import app.profile.ServiceRegistry;
import settings.AppConfig;
import app.settings2.SettingsStore;
import app.util.AppUtils;
import app.util.DisplayUtils;
import app.util.InputUtils;

import java.io.File;
import java.util.ArrayList;

public class ChattActivity extends TTTalkActivity
{

    private final int                                dp100Px                         = DisplayUtils.dpToPx(100.0F);
    private LayoutInflater                           inflater                        = null;

    private SlidingPageStack                         chatPanel                       = null;
    private Resources                                resources                       = null;

    private TextView                                 titleView                       = null;
    private Button                                   actionButton                    = null;
    private TextView                                 subtitleView                    = null;
    private Button                                   attachButton                    = null;

    private View                                     editPanel                       = null;
    private EditText                                 messageInput                    = null;

    UiListView                                       chatListView                    = null;

    private View                                     bottomBar;
    private Button                                   prevButton;
    private Button                                   nextButton;

    private Button                                   galleryButton                   = null;
    private Button                                   attachButton3                   = null;
    private View                                     attachedImageLayout             = null;
    private ImageView                                attachImage                     = null;
    private EditTextInputChatt                       chatInput                       = null;
    private View                                     emptyView                       = null;

    private AttachPopup                              keyboardHelper                  = null;

    private ViewGroup                                extraPanel                      = null;

    private DrawerLayout                             drawerLayout                    = null;
    private View                                     drawerContent                   = null;

    TTTalkContent.ChatRoom                           chatRoom                        = null;

    private int                                      pendingCount                    = 0;

    private ListAdapterBase                          memberAdapter                   = null;

    final TTTalkContent.ContentStore                 chatStore                       = TTTalkContent.ContentStore.getInstance();
    private SettingsStore                            avatarLoader                    = null;
    private RequestManager                           glideManager                    = null;

    private ChatConnection                           chatLoader                      = null;

    private final ImageLoader.BitmapPool             imageLoadCallback               = new ImageLoader.BitmapPool();

    private final ServiceRegistry                    eventRegistry                   = ServiceRegistry.getInstance();
    private final ChatMessageSender                  chattSender                     = ChatMessageSender.getInstance();
    private final AppConfig.BadgeCounter             prefs                           = AppConfig.BadgeCounter.getInstance();
    private NotificationController                   fileHelper                      = null;

    ChatRepository                                   chatMessenger                   = null;

    final String                                     currentUserId                   = AppConfig.DeviceInfo.getEmail();

    private String                                   searchKeyword                   = null;
    private long                                     searchCurrentId                 = TTTalkActivity.lastId;
    private final ArrayList<Long>                    searchIds                       = new ArrayList<Long>();

    private int                                      lastSelection;

    private HttpRequests.HttpTaskAsync               makeRoomTask                    = null;

    private Uri                                      cameraImageUri                  = null;

    private TTTalkContent.ChatDraft                  draft                           = null;

    private LoadChattTask                            chatLoadTask                    = null;
    boolean                                          draftLoaded                     = false;
    boolean                                          memberPopOpened                 = false;
    private BaseDialog                               progressDialog                  = null;

    /**
     * The attach popup, when present, decides alone. Otherwise the extra panel counts as pending
     * only while it is visible and has children.
     */
    private boolean isAttachmentPending() {
        final AttachPopup popup = keyboardHelper;
        if (popup != null) {
            return popup.isAvailable();
        }
        final ViewGroup panel = extraPanel;
        return panel != null && panel.getVisibility() == View.VISIBLE && extraPanel.getChildCount() > 0;
    }

    @Override
    public void onInit() {
        // draftLoaded is cleared before finishing so onPause and onResume stop sending read enter
        // and leave messages.
        draftLoaded = false;
        cancelPendingTasks();
        finish();
        // Group rooms (action 3) close with a slide to the bottom; every other action closes with
        // a slide to the right.
        if (lastSelection == 3) {
            overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
        } else {
            overridePendingTransition(R.anim.slide_zoom_in, R.anim.slide_to_right);
        }
    }

    @Override
    public boolean isVisible() {
        boolean ret = super.isVisible();
        if (!memberPopOpened) return ret;
        return false;
    }

    protected void openPhotoPicker() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        // Multiple selection is requested only when this config check passes; EXTRA_LOCAL_ONLY is
        // false either way.
        if (AppConfig.isNotificationsSupported()) {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        } else {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        }
        startActivityForResult(Intent.createChooser(intent, getText(R.string.popup_title_pick_choose_photo)), 10);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (Logger.debugEnabled || Logger.verboseEnabled) {
            Logger.debug("ChattActivity", "onActivityResult - requst code=" + requestCode + ", result code=" + resultCode);
        }

        // the member popup flag is cleared shortly after any result comes back
        chatListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                memberPopOpened = false;
            }
        }, 200);
        // Cancelled or failed results return here, after the delayed reset is already queued, so
        // the flag is cleared on every outcome.
        if (resultCode != RESULT_OK) {
            return;
        }

        // 채팅 연결이 안되었나?!
        if (!chatMessenger.isConnected()) {
            // Without a live chat connection no request code is handled; the user is asked to
            // reconnect and any picked media is dropped.
            DialogHelper.createDialog(this, 4278190080L, R.string.chatt_zone_info_reconnect, null).show();
            return;
        }

        switch (requestCode) {
            case 10: {
                final ClipData selectedUris = InputUtils.getClipData(data);
                if (selectedUris != null) {
                    if (selectedUris.getItemCount() > 0) {
                        // at most 5 photos can be picked at once
                        if (5 < selectedUris.getItemCount()) {
                            DialogHelper
                            .createMessageDialog(
                                    this,
                                    4278190080L,
                                    getResources().getString(R.string.error_max_photo_warning,
                                            5), null).show();
                            return;
                        }
                    }
                    final ArrayList<Uri> photoUris = new ArrayList<Uri>();
                    for (int index = 0; index < selectedUris.getItemCount(); index++) {
                        final ClipData.Item item = selectedUris.getItemAt(index);
                        photoUris.add(item.getUri());
                    }
                    // A single picked photo is only previewed in the attach panel, with its Uri
                    // kept as the layout's tag. Two or more are uploaded at once with no preview.
                    if (!photoUris.isEmpty() && photoUris.size() == 1) {
                        final File dest = FileLoader.getFile(photoUris.get(0));
                        if (dest != null) {
                            ImageLoader.displayImage(glideManager, dest.getPath(), attachImage);
                            attachedImageLayout.setTag(photoUris.get(0));
                            setAttachPanelVisible(true);
                        }
                    } else if (!photoUris.isEmpty()) {
                        sendImages(photoUris.toArray(new Uri[0]));
                    }
                } else {
                    final Uri selectedUri = data.getData();
                    if (selectedUri != null) {
                        final File dest = FileLoader.getFile(selectedUri);
                        if (dest != null) {
                            ImageLoader.displayImage(glideManager, dest.getPath(), attachImage);
                            attachedImageLayout.setTag(selectedUri);
                            setAttachPanelVisible(true);
                        }
                    }
                }
                break;
            }
            case 12:
                // Request 12 reads the Uri stored in cameraImageUri before the capture started; no
                // Uri is read from the result intent.
                if (cameraImageUri != null) {
                    sendImages(new Uri[] { cameraImageUri });
                }
                break;
            case 13: {
                final Uri videoUri = data.getData();
                if (videoUri != null) {
                    final File dest = FileLoader.getFile(videoUri);
                    // videos are limited to 50 MB
                    if (dest != null && dest.length() > 52428800L) {
                        DialogHelper.createMessageDialog(this, 4278190080L, getResources().getString(R.string.error_upload_video_size_over), null)
                        .show();
                        return;
                    }
                    sendVideo(videoUri);
                }
                break;
            }
            case 14: {
                final ArrayList<FileItem> items = data.getParcelableArrayListExtra("filepicker_activity_attach_files");
                // Each file is checked and sent in order. The first file over the limit stops the
                // loop, and files already sent in this loop stay sent.
                for (final FileItem item : items) {
                    if (Logger.debugEnabled || Logger.verboseEnabled) {
                        Logger.debug("ChattActivity", "onActivityResult - [FILE_PICKED_WITH_DATA] path=" + item.path);
                    }
                    final File file = item.file;
                    // files are limited to 20 MB
                    if (file != null && file.length() > 20971520L) {
                        DialogHelper
                        .createMessageDialog(this, 4278190080L, getResources().getString(R.string.error_upload_file_size_over), null).show();
                        return;
                    }
                    sendDocument(Uri.parse(item.path));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost layer first, in this order: profile viewer, popup, attach popup,
        // drawer, search bar, then the top page. Only when all are closed does it leave the
        // activity.
        final ProfileViewer profile = ProfileViewer.getInstance();
        if (profile.isOpened()) {
            profile.close();
            return;
        }
        PopupController popups = PopupController.getInstance();
        if (popups.isShowing()) {
            popups.dismiss(true);
            return;
        }
        if (isAttachmentPending()) {
            hideAttachPopup();
            return;
        }

        if (drawerLayout.A(drawerContent)) {
            drawerLayout.d(drawerContent);
        } else if (isSearchBarVisible()) {
            setEditMode(false);
        } else {
            // When pages are stacked, back pops the page only if it allows closing. It never falls
            // through to onInit in that case.
            if (!chatPanel.isEmpty()) {
                final ChatBaseFragment page = chatPanel.getFirstPage();
                if (page.canClose()) {
                    adjustSoftInputMode();
                    // A page with pending changes that is not in mode 2 is popped on a later
                    // UI-thread pass instead of right away.
                    if (page.hasPendingChanges() && page.getMode() != 2) {
                        TTTalkApplication.UiThreadPoster.post(new Runnable() {
                            @Override
                            public void run() {
                                chatPanel.popWithDefaultAnimation();
                            }
                        });
                    } else {
                        chatPanel.popWithDefaultAnimation();
                    }
                }
                return;
            }
            onInit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = LoadingDialogFactory.create(this);
        progressDialog.setCancelable(false);

        adjustSoftInputMode();

        // This field holds the title bar colour, despite its name. Group rooms replace it with the
        // group's palette colour below.
        pendingCount = getResources().getColor(R.color.title_bar_background_color);

        // 부모 액티비티로 부터 채팅 방 정보를 가져 온다.
        final Intent intent = getIntent();
        // The action extra picks how the room is found: 1 by topic, 2 by user, 3 by group, 4 by a
        // member list. Any other value closes the activity.
        lastSelection = intent.getIntExtra("chatt_room_action", 0);
        final String[] memberIds;
        String topic, memberId;
        TTTalkContent.Group group;
        TTTalkContent.User member;
        switch (lastSelection) {
            case 2:
                memberId = intent.getStringExtra("tttalk_fragment_user_id");
                member = null;
                if (memberId != null) {
                    member = chatStore.findUser(memberId);
                }
                if (member == null) {
                    Logger.warn("ChattActivity", "onCreate - [NAVER GET HERE] no exist User, userId=" + memberId);
                    DialogHelper.createMessageDialog(this, 4278190080L,
                            String.format("User isn't exist, user number is (%s)", memberId), new DialogHelper.DialogClickListener() {

                        @Override
                        public void onDialogClick(DialogInterface dialog, int which) {
                            onInit();
                        }
                    }).show();
                    return;
                } else {
                    chatRoom = chatStore.findRoomByUser(memberId);
                    // No stored room for this user means a new, unsaved one-to-one room (type 20)
                    // is built with just that member.
                    if (chatRoom == null) {
                        chatRoom = new TTTalkContent.ChatRoom();
                        chatRoom.roomType = 20;
                        chatRoom.addMember(member);
                    } // 기존의 개인 채팅방에 멤버가 없으면 추가한다
                    else if (chatRoom.roomType == 20 || chatRoom.roomType == 40) {
                        if (chatRoom.getMemberCount() == 0) {
                            chatRoom.addMember(member);
                        }
                    }
                }
                break;
            case 3:
                final String groupId = intent.getStringExtra("tttalk_fragment_group_id");
                group = null;
                if (groupId != null) {
                    group = chatStore.findGroup(groupId);
                }
                if (group == null) {
                    Logger.warn("ChattActivity", "onCreate - [NAVER GET HERE] no exist Group, groupId=" + groupId);

                    onInit();
                    return;
                }
                // A group with no stored room gets a new type-10 room, whose topic comes from the
                // group id.
                pendingCount = AppConfig.paletteColor(group.colorCode);
                chatRoom = chatStore.findRoom(groupId);
                if (chatRoom == null) {
                    chatRoom = new TTTalkContent.ChatRoom();
                    topic = TTTalkContent.ChatRoom.topicFromId(groupId);
                    chatRoom.topic = topic;
                    chatRoom.roomType = 10;
                    chatRoom.initFromGroup(group);
                }
                break;

            case 4:
                memberIds = intent.getStringArrayExtra("chatt_room_members");
                // A multi-member room needs at least 2 ids. If any id has no known user, the
                // activity closes instead of building a partial room.
                if (memberIds != null && memberIds.length > 1) {
                    final ArrayList<TTTalkContent.User> members = new ArrayList<TTTalkContent.User>();
                    for (final String userId : memberIds) {
                        member = chatStore.findUser(userId);
                        if (member == null) {
                            Logger.warn("ChattActivity", "onCreate - [NAVER GET HERE] no exist Member, memberId=" + userId);
                            onInit();
                            return;
                        }
                        members.add(member);
                    }
                    chatRoom = new TTTalkContent.ChatRoom();
                    chatRoom.roomType = 30;
                    chatRoom.setMembers(members);
                } else {
                    onInit();
                    return;
                }
                break;
            case 1:
                topic = intent.getStringExtra("chatt_room_topic");
                // An empty topic leaves chatRoom null, and the debug log and later setup below
                // read chatRoom.topic.
                if (!TextUtils.isEmpty(topic)) {
                    chatRoom = chatStore.findRoomByTopic(topic);
                    if (chatRoom == null) {
                        Logger.warn("ChattActivity", "onCreate - [NAVER GET HERE] no exist ChattRoom, topic=" + topic);
                        DialogHelper.createMessageDialog(this, 4278190080L,
                                String.format("Room isn't exist, room number is (%s)", TTTalkContent.ChatRoom.displayNumber(topic)), new DialogHelper.DialogClickListener() {

                            @Override
                            public void onDialogClick(DialogInterface dialog, int which) {
                                onInit();
                            }
                        }).show();
                        return;
                    }
                    searchKeyword = intent.getStringExtra("chatt_search_word");
                    searchCurrentId = intent.getLongExtra("chatt_search_chat_id", TTTalkActivity.lastId);
                    if (Logger.debugEnabled) {
                        Logger.warn("ChattActivity", "onCreate - mSearchCurrentId=" + searchCurrentId + ", mSearchWord=" + searchKeyword);
                    }

                }
                break;
            default:
                Logger.warn("ChattActivity", "onCreate - [NAVER GET HERE] no exist action- EXTRA_ROOM_ACTION is " + lastSelection);

                onInit();
                return;
        }
        // Every early return above calls onInit before returning, so from here on chatRoom is set
        // on every path except an empty topic in action 1.
        if (Logger.debugEnabled || Logger.verboseEnabled) {
            Logger.debug("ChattActivity", "onCreate - action=" + lastSelection + ", topic=" + chatRoom.topic);
        }

        // listView 에 표시될 아이템 이미지 관리
        glideManager = ImageLoader.requestManagerFor(this);
        avatarLoader = SettingsStore.getInstance(this);

        // Initialize the view
        inflater = getLayoutInflater();
        initViews();
        // 그룹 방의 경우 멤버 추가 메뉴 숨기기
        if (chatRoom.roomType == 10) {
            final View drawerAddMember = ViewFinder.findActivityView(this, R.id.drawer_btn_add_member);
            drawerAddMember.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            final View itemDivider = ViewFinder.findActivityView(this, R.id.divider_btn_bottom);
            itemDivider.setVisibility(View.GONE);
        }

        // Arriving from search opens the search bar filled with the keyword and locks the drawer.
        if (!TextUtils.isEmpty(searchKeyword)) {
            editPanel.setVisibility(View.VISIBLE);
            messageInput.setText(searchKeyword);
            emptyView.setVisibility(View.GONE);
            drawerLayout.setEnabled(false);
        }

        attachedImageLayout = ViewFinder.findActivityView(this, R.id.layout_image_attached);
        attachImage = (ImageView) ViewFinder.findActivityView(this, R.id.attached_image);
        attachImage.setOnClickListener(clickListener);

        // Listeners added here are removed in onDestroy; the load task starts last, after every
        // listener is in place.
        chatMessenger = ChatRepository.getInstance(this);
        chatMessenger.addListener(chatListener);
        chatLoader = ChatConnection.getInstance(this);
        chatLoader.addSendCallback(sendCallback);

        fileHelper = NotificationController.getInstance(this);
        chattSender.addListener(uploadListener);
        eventRegistry.register(downloadListener);

        chatLoadTask = new LoadChattTask();
        chatLoadTask.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Logger.debugEnabled) {
            Logger.debug("ChattActivity", "onDestroy - chatActivity is destroied");
        }
        draftLoaded = false;
        ProfileViewer.getInstance().release();
        PopupController.getInstance().reset();
        if (chatMessenger != null) {
            chatMessenger.removeListener(chatListener);
        }
        if (chattSender != null) {
            chattSender.removeListener(uploadListener);
        }
        if (eventRegistry != null) {
            eventRegistry.unregister(downloadListener);
        }
        imageLoadCallback.clear();
        // For rooms with a topic, leaving resets the badge count, sends read-leave, closes the
        // room, and saves, updates or deletes the draft.
        final String topic = getTopic();
        if (!TextUtils.isEmpty(topic)) {
            prefs.putCount(topic, 0);

            chatMessenger.sendChatReadLeave(chatRoom.topic, currentUserId);
            chatMessenger.closeRoom(topic);
            // 방에서 벗어나기 전에 입력필드에 문자열이 있는 지 확인하여
            // 드래프트에 저장한다.
            try {
                final String inputString = chatInput.getText().toString();
                if (!TextUtils.isEmpty(inputString)) {
                    if (draft != null) {
                        draft.setDraft(topic, inputString);
                        draft.update(this, draft.getId());
                    } else {
                        final TTTalkContent.ChatDraft newDraft = new TTTalkContent.ChatDraft();
                        newDraft.setDraft(topic, inputString);
                        newDraft.insert(this);
                    }
                } else if (draft != null) {
                    // 기존에 드래프트가 있었으나, 지우고 간다
                    draft.delete(this);
                }
            } catch (Exception e) {
                Logger.error("ChattActivity", "onDestroy - Exception=" + e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onPause() {
        // The attach popup is hidden before super.onPause so it does not stay open over another
        // screen.
        if (isAttachmentPending()) {
            hideAttachPopup();
        }
        super.onPause();
        // Read-leave is sent only after the room finished loading and not while the member popup
        // is open. That popup is this activity's own and does not count as leaving.
        if (draftLoaded) {
            final String topic = chatRoom != null ? chatRoom.topic : null;
            if (!memberPopOpened && !TextUtils.isEmpty(topic)) {
                if (Logger.debugEnabled) {
                    Logger.debug("ChattActivity", "onPause - chatActivity is pause, so sendChatReadLeave");
                }
                chatMessenger.sendChatReadLeave(chatRoom.topic, currentUserId);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Logger.debugEnabled) {
            Logger.debug("ChattActivity", "onResume - chatActivity is onResumed");
        }

        final String topic = chatRoom != null ? chatRoom.topic : null;
        if (!TextUtils.isEmpty(topic)) {
            // The room's notification is cleared on every resume, even before loading has
            // finished.
            fileHelper.cancelChatNotification(topic);
            if (draftLoaded) {
                if (!memberPopOpened && !TextUtils.isEmpty(topic)) {
                    if (Logger.debugEnabled) {
                        Logger.debug("ChattActivity", "onResume - chatActivity is resumed, so sendChatReadEnter");
                    }
                    chatMessenger.sendChatReadEnter(chatRoom.topic, chatStore.getReadState(chatRoom.topic, currentUserId));
                }
            }
        }
    }

    public boolean isOlderUnreadPair(final TTTalkContent.ChatMessage t1, final TTTalkContent.ChatMessage t2) {
        // True only when both messages are unread (flag 1) and t1 has the strictly earlier
        // timestamp.
        return TTTalkContent.timestampOf(t1.timestamp) < TTTalkContent.timestampOf(t2.timestamp) && t1.unread == 1
                && t2.unread == 1;
    }

    private void sendImage(final Uri uri) {
        launchUploadFile(2, new Uri[] { uri }, null);
    }

    private void sendImages(final Uri[] uris) {
        launchUploadFile(2, uris, null);
    }

    private void sendNamedFile(final Uri uri, final String fileName) {
        launchUploadFile(4, new Uri[] { uri }, fileName);
    }

    private void sendVideo(final Uri uri) {
        launchUploadFile(3, new Uri[] { uri }, null);
    }

    private void exitRoom() {
        // The leave runs in the background in this order: server, stored room, membership, then
        // messages. Any exception stops it with false and keeps the activity open.
        final AsyncTask<Void, Void, Boolean> exitRoomTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Void... voids) {
                if (Logger.debugEnabled || Logger.verboseEnabled) {
                    Logger.debug("ChattActivity", "runTaskExitRoom - try to exit room [" + chatRoom.getTitle(ChattActivity.this) + "]");
                }
                try {
                    final String topic = chatRoom.topic;
                    if (TextUtils.isEmpty(topic)) {
                        Logger.warn("ChattActivity", "exitRoom - topic is NULL !!!");
                        return false;
                    }
                    chatMessenger.leaveChat(topic);

                    // The local room record is deleted only when the room was saved before.
                    if (chatRoom.isStored()) {
                        chatRoom.delete(ChattActivity.this);
                        chatLoader.removeRoom(chatRoom);
                    }

                    chatStore.leaveRoom(topic, currentUserId);
                    final Uri uri = TTTalkContent.ChatMessage.getContentUri(topic);
                    getContentResolver().delete(uri, null, null);
                } catch (Exception e) {
                    Logger.error("ChattActivity", "clearChatts - Exception=" + e.getMessage(), e);
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(final Boolean ret) {
                if (ret) {
                    onInit();
                }
            }
        };
        AppUtils.runTask(exitRoomTask, new Void[] {});
    }

    private void adjustSoftInputMode() {
        // The keyboard starts hidden and the window resizes around it, so the input stays above
        // the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void openFilePicker() {
        FilePickerActivity.startSinglePicker(this, 14);
    }

    private boolean containsSearchId(final long id) {
        return searchIds.contains(id);
    }

    private boolean isSearchBarVisible() {
        return editPanel.getVisibility() == View.VISIBLE;
    }

    private void sendDocument(final Uri uri) {
        launchUploadFile(4, new Uri[] { uri }, null);
    }

    private final View.OnClickListener memberClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            final TTTalkContent.ChatMessage chatMessage = (TTTalkContent.ChatMessage) view.getTag();
            // The read-member popup opens only for messages with a read count above 0. Its open
            // flag blocks read enter and leave until the delayed reset in onActivityResult.
            if (chatMessage.readCount > 0) {
                MemberPopActivity.startWithChatRead(ChattActivity.this, chatMessage, 16);
                memberPopOpened = true;
            }
        }
    };

    private final ChatRepository.ChatRepositoryListener chatListener      = new ChatEventListener(
                                                                                  this);

    @Override
    public int getInvalidId() {
        return 20;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chatt_activity;
    }

    public String getTopic() {
        return chatRoom != null ? chatRoom.topic : null;
    }

    public boolean isActiveState() {
        return draftLoaded;
    }
}
