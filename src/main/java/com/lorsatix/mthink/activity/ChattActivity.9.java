package com.lorsatix.mthink.activity;

import ui.adapter.ListAdapterBase;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.FileLoader.FileImage;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.ChatDraft;
import com.lorsatix.mthink.store.TTTalkContent.ChatFileMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChatImageMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChatMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChatVideoMessage;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;
import com.lorsatix.mthink.store.TTTalkContent.MessageCallback;
import com.lorsatix.mthink.store.TTTalkContent.OutgoingMessage;
import com.lorsatix.mthink.store.TTTalkContent.UserInfo;
import com.lorsatix.mthink.ui.ChatPanel;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.EditTextInputChatt;
import com.lorsatix.mthink.ui.view.PanelGridMenu;
import com.lorsatix.mthink.ui.view.SoftKeyboardHandle;
import com.lorsatix.mthink.ui.view.UiListView;
import config.AppConfig;
import app.profile.BackgroundTask;
import app.profile.BackgroundTask.TaskExecutor;
import app.profile.ChatMessageSender;
import data.ChatRepository;
import app.dialog.DialogHelper;
import log.Logger;
import app.http.ServerApis;
import app.util.AppUtils;
import app.util.DisplayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class ChattActivity extends TTTalkActivity {

    /**
     * Loads the member list, the message list, the read states and the draft for the current room
     * off the UI thread, then fills the adapters and restores the scroll position and the typed
     * text.
     */
    private class LoadChattTask extends AsyncTask<Void, Void, ArrayList<ChatMessage>> {
        private final ArrayList<UserInfo> participants = new ArrayList<>();

        @Override
        protected ArrayList<ChatMessage> doInBackground(Void... paramVarArgs) {
            try {
                GroupInfo groupInfo = chatRoom.getGroupInfo();
                if (groupInfo != null) {
                    participants.addAll(chatStore.findMembersByGroup(groupInfo.id));
                } else {
                    participants.addAll(chatRoom.getMembers());
                }

                ArrayList<ChatMessage> chatts = null;

                // A room without an id has no stored history, so chatts stays null and
                // onPostExecute only sets up the member list.
                if (!TextUtils.isEmpty(chatRoom.roomId)) {
                    totalRecordCount = chatStore.countMessages(chatRoom.roomId);
                    // In search mode only page 1 around the current hit is loaded and the matching
                    // ids are gathered; otherwise the full history is read.
                    if (isSearchBarVisible() && !TextUtils.isEmpty(searchKeyword)) {
                        searchIds.addAll(chatStore.findSearchIds(chatRoom.roomId, searchKeyword));
                        chatts = chatStore.loadPage(chatRoom.roomId, searchCurrentId, 1, totalRecordCount);
                        // The search page is sorted with the same comparator that LoadSearchTask
                        // uses when merging later pages, so both give the same order.
                        Collections.sort(chatts, new OutgoingMessage());
                    } else {
                        chatts = chatStore.loadMessages(chatRoom.roomId, new MessageCallback() {
                            @Override
                            public void onMessage(int index, long id) {
                                // keeps the id of a message lying more than 10 entries before the end as scroll anchor
                                if (totalRecordCount > 0 && ((totalRecordCount - index) > 10)) {
                                    conversationId = id;
                                }
                            }
                        });

                        if (Logger.debugEnabled) {
                            Logger.debug("ChattActivity", "LoadChattTask - mTotalRecordCount=" + totalRecordCount + ", chatts.size=" + chatts.size());
                        }
                    }

                    // Read states are pushed after the messages are read, so entries already on
                    // screen count as read.
                    chatMessenger.markRead(chatRoom.roomId, chatStore.loadReadStates(chatRoom.roomId, currentUserId));

                    // The flag is set before the draft is read, so it stays true even if reading
                    // the draft throws.
                    draftLoaded = true;

                    try {
                        draft = chatStore.loadDraft(chatRoom.roomId);
                    } catch (Exception e) {
                        Logger.error("ChattActivity", "LoadChattTask - Fail Load Draft Exception=" + e.getMessage(), e);
                    }
                }
                return chatts;
            } catch (Exception e) {
                Logger.error("ChattActivity", "LoadChattTask - Exception=" + e.getMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<ChatMessage> resultList) {
            // The member adapter is built even when loading failed, using whatever participants
            // were gathered before the error.
            memberAdapter = searchListView.createListAdapter(ChattActivity.this, participants);
            searchListView.setAdapter(memberAdapter);

            if (resultList != null) {
                if (Logger.debugEnabled) {
                    Logger.debug("ChattActivity", "LoadChattTask.onPostExecute - result.size=" + resultList.size());
                }

                messages.clear();
                messages.addAll(resultList);
                messageAdapter.notifyDataSetChanged();

                if (isSearchBarVisible()) {
                    int selection = findSelection(searchCurrentId);
                    if (selection != pendingRequest) {
                        chatListView.setSelectionFromTop(selection, (dp100Px + chatListView.getPaddingTop()));
                    } else {
                        // Searching for an id that is not in the list falls back to jumping to the
                        // newest message; "last > 0" keeps a list holding a single item at its
                        // top.
                        int last = messages.size() - 1;
                        if (last > 0) {
                            chatListView.setSelection(last);
                        }
                    }

                    prevButton.setEnabled(hasPrevPage());
                    nextButton.setEnabled(hasNextPage());
                } else {
                    // The anchor id starts out as lastId; while no anchor was recorded during
                    // loading, the selection stays pendingRequest, so the list opens at the newest
                    // message instead of an older one.
                    int selection = (conversationId != lastId) ? findSelection(conversationId) : pendingRequest;
                    if (selection != pendingRequest) {
                        chatListView.setSelectionFromTop(selection, (dp100Px + chatListView.getPaddingTop()));
                    } else {
                        int last = messages.size() - 1;
                        if (last > 0) {
                            chatListView.setSelection(last);
                        }
                    }
                }

                chatListView.setMoreLoadEnable(true);

                // The draft is put into the input only after the list has laid out. The cursor is
                // moved to the end so typing continues after the restored text.
                chatListView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (draft != null) {
                                OutgoingMessage msg = (OutgoingMessage) draft.message;
                                if (msg != null) {
                                    chatInput.setText(msg.getText());
                                    int length = chatInput.getText().length();
                                    if (length > 0) {
                                        chatInput.setSelection(length);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("ChattActivity", "LoadChattTask - Exception=" + e.getMessage(), e);
                        }
                    }
                });
            }
            // Clearing the reference marks the load as finished even when it failed and resultList
            // is null, so a later load can be started.
            chatLoadTask = null;

            if (AppConfig.UserSettings.isBackupEnabled() && chatRoom != null
                    && !TextUtils.isEmpty(chatRoom.roomId) && messages.size() == 0) {
                // This runs only when backup is on and the room has a local id but no messages are
                // loaded, so it asks the server for the first 50 entries of the chat list.
                ServerApis.saveChatList(ChattActivity.this, 11, TTTalkContent.ChatRoom.toKey(chatRoom.roomId),
                        0L, 1, 50, httpListener);
            }
        }

        public void start() {
            AppUtils.executeTask(this, new Void[0]);
        }
    }

    /**
     * Fetches the next 200-message page while a search is active and merges it into the list
     * already shown.
     */
    private class LoadSearchTask extends BackgroundTask<String, Void, ArrayList<ChatMessage>> {

        public LoadSearchTask(TaskExecutor executor) {
            super(executor);
        }

        @Override
        protected ArrayList<ChatMessage> doInBackground(String... params) {
            // While no search hit is selected (searchCurrentId still equals lastId), no page is
            // fetched.
            if (searchCurrentId == lastId) {
                return null;
            }
            String keywordst = (params != null) ? params[0] : null;

            // Pages hold 200 entries, so paging only makes sense once the room holds more than one
            // page; with 450 messages and 200 loaded, pageIndex is 1 and page 2 is requested.
            if (isSearchBarVisible() && !TextUtils.isEmpty(keywordst) && totalRecordCount > 200) {
                int pageIndex = messages.size() / 200;
                // Once every record is loaded, this returns null so onSuccess adds nothing.
                if (totalRecordCount > messages.size()) {
                    return chatStore.loadPage(chatRoom.roomId, searchCurrentId, pageIndex + 1, totalRecordCount);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        protected void onSuccess(final ArrayList<ChatMessage> result) {
            // The bar or the keyword may have changed while the page was loading; in that case the
            // result is dropped so it is not merged into a list that is no longer a search view.
            if (result != null && isSearchBarVisible() && !TextUtils.isEmpty(searchKeyword)) {
                messages.addAll(result);
                // The new page is merged into the existing list and then sorted as a whole, so the
                // list stays ordered no matter which page arrived.
                Collections.sort(messages, new OutgoingMessage());

                final int selection = findSelection(searchCurrentId);
                if (Logger.debugEnabled) {
                    Logger.debug("ChattActivity", "LoadSearchTask.onSuccess -  mSearchCurrentId=" + searchCurrentId + ", selection=" + selection);
                }
                messageAdapter.notifyDataSetChanged();
                if (selection != pendingRequest) {
                    // The selection is posted so it runs after the adapter change has been laid
                    // out.
                    chatListView.post(new Runnable() {
                        @Override
                        public void run() {
                            chatListView.setSelectionFromTop(selection, (dp100Px + chatListView.getPaddingTop()));
                        }
                    });
                }
            }
        }
    }

    private static class MemberViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView photoImage;
        public TextView nameText, deptText, statusText;
        public ImageView onlineIcon;

        public UserInfo member;

        public MemberViewHolder(View view) {
            super(view);
            photoImage = (CircleImageView) ViewFinder.findChildView(view, R.id.user_photo_image);
            nameText = (TextView) ViewFinder.findChildView(view, R.id.user_name_text);
            deptText = (TextView) ViewFinder.findChildView(view, R.id.user_dept_text);
            onlineIcon = (ImageView) ViewFinder.findChildView(view, R.id.online_icon);
            statusText = (TextView) ViewFinder.findChildView(view, R.id.status_text);

            onlineIcon.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }

        /**
         * The "uninstalled" label is shown only for members whose installed flag is false.
         */
        public void setInstalled(boolean installed) {
            if (installed) {
                statusText.setVisibility(View.GONE);
            } else {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.state_uninstalled);
            }
        }
    }
    /**
     * Turns picked URIs into pending outgoing messages: type 2 image, 3 video, 4 file. Each
     * message gets its own key and timestamp taken from a fresh message key, so items picked
     * together keep their picking order.
     */
    private class MessageLoadTask extends AsyncTask<Void, Void, ArrayList<ChatMessage>> {
        private final int uploadType;
        private final Uri[] uris;
        private final String message;

        public MessageLoadTask(int type, Uri[] uris, String message) {
            this.uploadType = type;
            this.uris = uris;
            this.message = message;
        }

        @Override
        protected ArrayList<ChatMessage> doInBackground(Void... paramVarArgs) {
            ArrayList<ChatMessage> result = new ArrayList<>();
            try {
                // One URI that fails ends the whole loop through the outer catch; messages already
                // built are still returned and sent.
                for (Uri uri : uris) {
                    switch (uploadType) {
                        case 2: {
                            FileImage image = FileLoader.saveChatPhoto(uri);
                            if (Logger.debugEnabled || Logger.traceEnabled) {
                                Logger.debug("ChattActivity", "UploadFileTask.doInBackground - uri=" + uri.toString() + ", location=" + image.path);
                            }
                            String messageKey = AppUtils.createMessageKey(clientId);
                            long timestamp = AppUtils.keyToTime(messageKey);
                            ChatImageMessage chatImage = new ChatImageMessage();
                            chatImage.roomId = chatRoom.roomId;
                            chatImage.messageType = 2;
                            chatImage.direction = 1;
                            chatImage.messageKey = messageKey;
                            chatImage.senderId = currentUserId;
                            chatImage.timestamp = timestamp;
                            chatImage.sendStatus = 3;
                            chatImage.pending = true;
                            chatImage.filePath = image.path;
                            chatImage.fileName = image.name;
                            chatImage.width = image.width;
                            chatImage.height = image.height;
                            chatImage.prepare(ChattActivity.this);

                            result.add(chatImage);
                        }
                        break;

                        case 3: {
                            File videoFile = FileLoader.getFile(uri);
                            // A missing file is skipped quietly. If nothing is left, onPostExecute
                            // shows the "file does not exist" alert.
                            if (!videoFile.exists()) {
                                if (Logger.debugEnabled || Logger.traceEnabled) {
                                    Logger.debug("ChattActivity", "UploadFileTask.doInBackground - videoFile not exist, uri=" + uri.toString());
                                }
                            } else {
                                FileImage image = FileLoader.saveVideoThumbToChat(uri);
                                String fileUri = Uri.fromFile(videoFile).toString();

                                String ext = MimeTypeMap.getFileExtensionFromUrl(fileUri);
                                // Only videos with a thumbnail and an "mp4" extension are
                                // accepted. The others show an alert on the UI thread, since
                                // dialogs cannot be shown from doInBackground.
                                if (image != null && !TextUtils.isEmpty(ext) && ext.equalsIgnoreCase("mp4")) {
                                    if (Logger.debugEnabled || Logger.traceEnabled) {
                                        Logger.debug("ChattActivity", "UploadFileTask.doInBackground - uri=" + uri.toString() + ", location=" + image.path);
                                    }
                                    String messageKey = AppUtils.createMessageKey(clientId);
                                    long timestamp = AppUtils.keyToTime(messageKey);
                                    ChatVideoMessage chatVideo = new ChatVideoMessage();
                                    chatVideo.roomId = chatRoom.roomId;
                                    chatVideo.messageType = 3;
                                    chatVideo.direction = 1;
                                    chatVideo.messageKey = messageKey;
                                    chatVideo.senderId = currentUserId;
                                    chatVideo.timestamp = timestamp;
                                    chatVideo.sendStatus = 3;
                                    chatVideo.pending = true;
                                    chatVideo.filePath = videoFile.getAbsolutePath();
                                    chatVideo.thumbnailPath = image.path;
                                    chatVideo.fileName = videoFile.getName();
                                    chatVideo.fileSize = videoFile.length();
                                    chatVideo.width = image.width;
                                    chatVideo.height = image.height;
                                    chatVideo.prepare(ChattActivity.this);
                                    result.add(chatVideo);
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogHelper.createAlert(ChattActivity.this, 4278190080L, R.string.error_midea_format_not_supported, null).show();
                                        }
                                    });
                                }
                            }
                        }
                        break;

                        case 4: {
                            File attachFile = FileLoader.getFile(uri);
                            if (!attachFile.exists()) {
                                if (Logger.debugEnabled || Logger.traceEnabled) {
                                    Logger.debug("ChattActivity", "UploadFileTask.doInBackground - attachFile not exist, uri=" + uri.toString());
                                }
                            } else {
                                String messageKey = AppUtils.createMessageKey(clientId);
                                long timestamp = AppUtils.keyToTime(messageKey);
                                ChatFileMessage chatFile = new ChatFileMessage();
                                chatFile.roomId = chatRoom.roomId;
                                chatFile.messageType = 4;
                                chatFile.direction = 1;
                                chatFile.messageKey = messageKey;
                                chatFile.senderId = currentUserId;
                                chatFile.timestamp = timestamp;
                                chatFile.sendStatus = 3;
                                chatFile.pending = true;
                                chatFile.filePath = attachFile.getAbsolutePath();
                                chatFile.fileName = attachFile.getName();
                                chatFile.fileSize = attachFile.length();
                                // Only file messages carry the typed text as a caption; for images
                                // and videos the message argument is not used.
                                chatFile.caption = message;
                                chatFile.prepare(ChattActivity.this);

                                result.add(chatFile);
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.error("ChattActivity", "UploadFileTask.doInBackground - Exception=" + e.getMessage(), e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<ChatMessage> chatts) {
            // doInBackground always returns a list and never null, so an empty result here means
            // no item could be built.
            if (!chatts.isEmpty()) {
                Logger.debug("ChattActivity", "launchUploadFile - upload");

                for (ChatMessage chatt : chatts) {
                    messages.add(chatt);
                }

                refreshChatList();

                // The delay lets the list show the added rows before it jumps to the last one.
                chatListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int last = messages.size() - 1;
                        // a large negative offset scrolls to the bottom of the last item
                        chatListView.setSelectionFromTop(last, (-100000 - chatListView.getPaddingTop()));
                    }
                }, 200);


                // The messages are shown before they are sent. The reader ids gathered in
                // mapReaders go along as the recipients of read tracking.
                chattSender.send(ChattActivity.this, chatRoom.roomType, AppUtils.createSendInfo(ChattActivity.this, chatRoom.buildSender(ChattActivity.this)),
                        chatts.toArray(new ChatMessage[0]), mapReaders.keySet());

            } else {
                DialogHelper.createAlert(ChattActivity.this, 4278190080L, R.string.error_attached_file_not_exist, null).show();
            }
        }

    }

    private final int dp100Px = DisplayUtils.dpToPx(100.0F);
    private LayoutInflater inflater = null;
    private ChatPanel chatPanel = null;
    private Resources resources = null;

    private View anchorView = null;
    private TextView titleView = null;
    private Button actionButton = null;
    private TextView subtitleView = null;
    private Button attachButton = null, attachButton2 = null;
    private View editPanel = null;
    private EditText messageInput = null;

    private SoftKeyboardHandle keyboardHandle = null;
    UiListView chatListView = null;
    private View contentView = null;

    private EditTextInputChatt chatInput = null;
    private PanelGridMenu attachMenu = null;

    private UiListView searchListView = null;
    private Button prevButton;
    private Button nextButton;
    TTTalkContent.ChatRoom chatRoom = null;

    ListAdapterBase messageAdapter = null;
    private ListAdapterBase memberAdapter = null;
    final ArrayList<ChatMessage> messages = new ArrayList<>();

    final ContentStore chatStore = ContentStore.getInstance();
    private final ChatMessageSender chattSender = ChatMessageSender.getInstance();

    ChatRepository chatMessenger = null;

    final String currentUserId = AppConfig.DeviceInfo.getEmail();
    private final String clientId = AppConfig.AccountInfo.getUsername();
    private String searchKeyword = null;
    private long searchCurrentId = lastId;
    private int lastSelection;
    private final ArrayList<Long> searchIds = new ArrayList<>();
    private long conversationId = lastId;

    private int totalRecordCount = 0;

    private ChatDraft draft = null;

    private LoadChattTask chatLoadTask = null;
    final ConcurrentHashMap<String, HashSet<String>> mapReaders = new ConcurrentHashMap<>();
    boolean draftLoaded = false;
    private boolean drawerOpenPending = false;
    private final ArrayList<MessageLoadTask> memberTasks = new ArrayList<>();

    private final View.OnClickListener memberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ChatMessage chatt = (ChatMessage) view.getTag();
            // Tapping opens the reader popup only for messages that still have unread recipients;
            // the request code is 16.
            if (chatt.unreadCount > 0) {
                MemberPopActivity.startWithChatRead(ChattActivity.this, chatt, 16);
                memberPopOpened = true;
            }
        }
    };
}
