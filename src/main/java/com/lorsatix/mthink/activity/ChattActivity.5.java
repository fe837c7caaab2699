package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.mqtt.service.MQTTNServiceWatcher;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.SlidingPageStack;
import com.lorsatix.mthink.ui.view.EditTextInputChatt;
import com.lorsatix.mthink.ui.view.PanelGridMenu;
import com.lorsatix.mthink.ui.view.SoftKeyboardHandle;
import com.lorsatix.mthink.ui.view.UiListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import app.util.AppUtils;
import app.util.DisplayUtils;
import app.util.InputUtils;
import log.Logger;
import log.LogConfig;
import app.dialog.DialogHelper;
import app.http.HttpRequests;
import app.http.ServerApis;
import app.http.TaskUtils;
import app.profile.ChatMessageSender;
import repository.ChatRepository;
import config.AppConfig;
import app.settings2.SettingsStore;
import app.response.ChatRoomPostResponse;
import ui.adapter.ListAdapterBase;
import popup.ActionMenu;
import popup.AttachPopup;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChattActivity extends TTTalkActivity {
    private View rootView;
    private int lastSelection;
    private SlidingPageStack chatPanel = null;
    private TextView titleView = null;
    private TextView subtitleView = null;
    private Button attachButton = null;
    private View editPanel = null;
    private EditText messageInput = null;
    private SoftKeyboardHandle keyboardHandle = null;
    UiListView chatListView = null;
    private View bottomPanel = null;
    private EditTextInputChatt chatInput = null;
    private View emptyView = null;
    private AttachPopup keyboardHelper = null;
    private ViewGroup extraPanel = null;
    private PanelGridMenu attachMenu = null;
    private DrawerLayout drawerLayout = null;
    private View drawerContent = null;
    TTTalkContent.ChatRoom chatRoom = null;
    ListAdapterBase messageAdapter = null;
    final ArrayList<TTTalkContent.ChatMessage> messages = new ArrayList<>();
    private ArrayList<TTTalkContent.ChatMember> counsellingMenus = new ArrayList<>();
    private SettingsStore avatarLoader = null;
    private final ChatMessageSender chattSender = ChatMessageSender.getInstance();
    ChatRepository chatMessenger = null;
    final String currentUserId = AppConfig.DeviceInfo.getEmail();
    private final String clientId = AppConfig.AccountInfo.getUsername();
    private String searchKeyword = null;
    private final ArrayList<Long> searchIds = new ArrayList<>();
    private HttpRequests.HttpTaskAsync exitRoomTask = null;
    private Uri cameraImageUri = null;
    final ConcurrentHashMap<String, HashSet<String>> mapReaders = new ConcurrentHashMap<>();
    private long lastSendTime = 0;
    TranslateAnimation shakeAnimation = null;
    private boolean sendingActive = false;
    private final View.OnClickListener memberClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            TTTalkContent.ChatMessage chatMessage = (TTTalkContent.ChatMessage) v.getTag();
            if (chatMessage.readCount > 0) {
                MemberPopActivity.startWithChatRead(ChattActivity.this, chatMessage, 16);
                memberPopOpened = true;
            }
        }
    };

    private void sendMessage() {
        if (System.currentTimeMillis() - this.lastSendTime < 150) {
            DialogHelper.showResourceDialog(this, 4278190080L, com.lorsatix.mthink.hywu.R.string.chatt_room_send_short_period, null).show();
            return;
        }
        this.lastSendTime = System.currentTimeMillis();
        try {
            String text = AppUtils.normalizeText(this.chatInput.getText().toString());
            if (this.bottomPanel.getVisibility() == View.VISIBLE && this.bottomPanel.getTag() != null) {
                sendImage((Uri) this.bottomPanel.getTag());
                setAttachPanelVisible(false);
            } else if (!TextUtils.isEmpty(text)) {
                this.chatInput.setText("");
                if (text.length() > 1024) {
                    // Long text is sent as a text file, with its first 256 characters as the preview.
                    StringBuilder sb = new StringBuilder();
                    String subStr = text.substring(0, 256);
                    sb.append(subStr);
                    sb.append("...");
                    String shortText = sb.toString();
                    File filePath = FileLoader.generateTextPath(this);
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(filePath);
                        outputStream.write(text.getBytes());
                        outputStream.flush();
                    } catch (Throwable th) {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        throw th;
                    }
                    outputStream.close();
                    sendNamedFile(Uri.fromFile(filePath), shortText);
                    if (Logger.debugEnabled) {
                        Logger.debug("ChattActivity", "sendMessage - send long message by text file");
                    }
                } else {
                    String messageId = AppUtils.buildMessageId(this.clientId);
                    long sendTime = AppUtils.parseTimestamp(messageId);
                    TTTalkContent.OutgoingMessage chatMessage = new TTTalkContent.OutgoingMessage();
                    chatMessage.topic = this.chatRoom.topic;
                    chatMessage.messageType = 1;
                    chatMessage.chatType = 1;
                    chatMessage.messageId = messageId;
                    chatMessage.userId = this.currentUserId;
                    chatMessage.timestamp = sendTime;
                    chatMessage.sendState = 0;
                    chatMessage.isMine = true;
                    chatMessage.setContent(text);
                    chatMessage.attachSender(this);
                    this.messages.add(chatMessage);
                    refreshChatList();
                    if (Logger.debugEnabled || Logger.infoEnabled) {
                        Logger.debug("ChattActivity", "sendMessage - topic=" + chatMessage.topic + ", message=" + text);
                    }
                    this.chatListView.postDelayed(new Runnable() {
                        public void run() {
                            int count = ChattActivity.this.messages.size() - 1;
                            ChattActivity.this.chatListView.setSelectionFromTop(count, (-100000) - ChattActivity.this.chatListView.getPaddingTop());
                        }
                    }, 200);
                    try {
                        chatMessage.setReaders(this.mapReaders.keySet());
                        this.chatMessenger.publishMessage(this, this.currentUserId, chatMessage, new IMqttActionListener() {
                            public void onSuccess(IMqttToken asyncActionToken) {
                            }

                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                ChattActivity.this.messageAdapter.notifyDataSetChanged();
                                if (!ChattActivity.this.chatMessenger.isConnected()) {
                                    MQTTNServiceWatcher.startReconnectWatcher(ChattActivity.this);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        if (chatMessage.isStored()) {
                            ContentValues values = new ContentValues();
                            values.put("msg_state", 2);
                            getContentResolver().update(ContentUris.withAppendedId(TTTalkContent.ChatMessage.CONTENT_URI, chatMessage.rowId), values, null, null);
                            chatMessage.sendState = 2;
                            this.messageAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } catch (Exception ex2) {
            Logger.error("ChattActivity", "sendMessageRenew - Exception=" + ex2.getMessage(), ex2);
        }
    }

    private void sendTextMessage(final String message) {
        if (LogConfig.enabled && System.currentTimeMillis() - this.lastSendTime < 160) {
            DialogHelper.showMessageDialog(this, 4278190080L, "짧은 시간에 많은 메시지를 보낼 수 없습니다.", null).show();
            return;
        }
        this.lastSendTime = System.currentTimeMillis();
        try {
            if (!TextUtils.isEmpty(message)) {
                String messageId = AppUtils.buildMessageId(this.clientId);
                long sendTime = AppUtils.parseTimestamp(messageId);
                TTTalkContent.OutgoingMessage chatMessage = new TTTalkContent.OutgoingMessage();
                chatMessage.topic = this.chatRoom.topic;
                chatMessage.messageType = 1;
                chatMessage.chatType = 1;
                chatMessage.messageId = messageId;
                chatMessage.userId = this.currentUserId;
                chatMessage.timestamp = sendTime;
                chatMessage.sendState = 0;
                chatMessage.isMine = true;
                chatMessage.setContent(message);
                chatMessage.attachSender(this);
                this.messages.add(chatMessage);
                refreshChatList();
                if (Logger.debugEnabled || Logger.infoEnabled) {
                    Logger.debug("ChattActivity", "sendMessage - topic=" + chatMessage.topic + ", message=" + message);
                }
                this.chatListView.postDelayed(new Runnable() {
                    public void run() {
                        int count = ChattActivity.this.messages.size() - 1;
                        ChattActivity.this.chatListView.setSelectionFromTop(count, (-100000) - ChattActivity.this.chatListView.getPaddingTop());
                    }
                }, 200);
                try {
                    chatMessage.setReaders(this.mapReaders.keySet());
                    this.chatMessenger.publishMessage(this, this.currentUserId, chatMessage, new IMqttActionListener() {
                        public void onSuccess(IMqttToken asyncActionToken) {
                        }

                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            if (!ChattActivity.this.chatMessenger.isConnected()) {
                                MQTTNServiceWatcher.startReconnectWatcher(ChattActivity.this);
                            }
                            ChattActivity.this.messageAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception ex) {
                    if (chatMessage.isStored()) {
                        ContentValues values = new ContentValues();
                        values.put("msg_state", 2);
                        getContentResolver().update(ContentUris.withAppendedId(TTTalkContent.ChatMessage.CONTENT_URI, chatMessage.rowId), values, null, null);
                        chatMessage.sendState = 2;
                        this.messageAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception ex2) {
            Logger.error("ChattActivity", "sendMessageRenew - Exception=" + ex2.getMessage(), ex2);
        }
    }

    private void sendInviteUsers(ArrayList<TTTalkContent.UserInfo> members, ChatRoomPostResponse response) {
        try {
            JSONObject params = new JSONObject();
            JSONArray users = new JSONArray();
            Iterator<TTTalkContent.UserInfo> it = members.iterator();
            while (it.hasNext()) {
                users.put(it.next().userId);
            }
            params.put("inviteUserIds", users);
            params.put("chatRoomInfo", new JSONObject(response.getRawJson()));
            this.chatMessenger.publishInvite(this, this.chatRoom.topic, this.currentUserId, params.toString());
        } catch (Exception ex) {
            Logger.error("ChattActivity", "sendMessageInviteUser - Exception=" + ex.getMessage(), ex);
        }
    }

    private void sendExitUser() {
        if (Logger.debugEnabled || Logger.infoEnabled) {
            Logger.debug("ChattActivity", "sendMessageExitUser - try send Message to exist room");
        }
        if (TaskUtils.isRunning(this.exitRoomTask)) {
            Logger.debug("ChattActivity", "sendExitRoomMessage.onSuccess - ExitRoom Task is running !!!");
            return;
        }
        try {
            JSONObject params = new JSONObject();
            if (this.chatRoom.roomType == 50) {
                params.put("chatRoomType", 20);
            } else {
                params.put("chatRoomType", this.chatRoom.roomType);
            }
            this.chatMessenger.publishExit(this, this.chatRoom.topic, this.currentUserId, params.toString(), new IMqttActionListener() {
                public void onSuccess(IMqttToken asyncActionToken) {
                    if (ChattActivity.this.drawerLayout.isDrawerOpen(ChattActivity.this.drawerContent)) {
                        ChattActivity.this.chatListView.post(new Runnable() {
                            public void run() {
                                ChattActivity.this.drawerLayout.closeDrawer(ChattActivity.this.drawerContent);
                            }
                        });
                    }
                    ChattActivity.this.exitRoomTask = ServerApis.leaveChatRoom(ChattActivity.this, 6, ChattActivity.this.currentUserId, ChattActivity.this.chatRoom.roomType, ChattActivity.this.chatRoom.topic, ChattActivity.this.httpListener);
                }

                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (Logger.debugEnabled) {
                        try {
                            Logger.error("ChattActivity", "onFailure - [PUBLISH] sendExitRoomMessage - reasonCode=" + asyncActionToken.getException().getReasonCode(), exception);
                        } catch (Exception e) {
                        }
                    }
                    DialogHelper.showResourceDialog(ChattActivity.this, 4278190080L, com.lorsatix.mthink.hywu.R.string.error_network_server_connecting, null).show();
                }
            });
        } catch (Exception ex) {
            Logger.error("ChattActivity", "sendMessageExitUser - Exception=" + ex.getMessage(), ex);
        }
    }

    private void sendRoomInfoUpdate(ArrayList<TTTalkContent.UserInfo> members, ChatRoomPostResponse response) {
        try {
            JSONObject params = new JSONObject();
            params.put("chatRoomInfo", new JSONObject(response.getRawJson()));
            this.chatMessenger.publishRoomInfo(this, this.chatRoom.topic, this.currentUserId, params.toString());
        } catch (Exception ex) {
            Logger.error("ChattActivity", "sendMessageInviteUser - Exception=" + ex.getMessage(), ex);
        }
    }

    private void retrySendMessage(TTTalkContent.ChatMessage chatMessage) {
        try {
            String chatName = AppUtils.resolveDisplayName(this, this.chatRoom.getDisplayName(this));
            if (!chatMessage.isRetryable() || chatMessage.sendState != 5) {
                chatMessage.setSendState(0);
                this.messageAdapter.notifyDataSetChanged();
                chatMessage.setReaders(this.mapReaders.keySet());
                this.chatMessenger.publishMessage(this, this.currentUserId, chatMessage, new IMqttActionListener() {
                    public void onSuccess(IMqttToken arg0) {
                    }

                    public void onFailure(IMqttToken arg0, Throwable arg1) {
                        ChattActivity.this.messageAdapter.notifyDataSetChanged();
                        if (!ChattActivity.this.chatMessenger.isConnected()) {
                            MQTTNServiceWatcher.startReconnectWatcher(ChattActivity.this);
                        }
                    }
                });
                return;
            }
            chatMessage.setSendState(3);
            this.chattSender.sendMessages(this, this.chatRoom.roomType, chatName, new TTTalkContent.ChatMessage[]{chatMessage}, this.mapReaders.keySet());
            this.messageAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Logger.error("ChattActivity", "sendMessageRetry - Exception=" + ex.getMessage(), ex);
        }
    }

    // Posts 70 numbered test messages, 250 ms apart, until sendingActive is cleared.
    private void sendTestMessages() {
        this.sendingActive = true;
        String sign = AppConfig.DeviceInfo.getSignature();
        for (int index = 1; index <= 70; index++) {
            if (!this.sendingActive) {
                return;
            }
            final String msg = String.format("[%s] Test Message [%d]", new Object[]{sign, Integer.valueOf(index)});
            TTTalkApplication.UiThreadPoster.postDelayed(new Runnable() {
                public void run() {
                    ChattActivity.this.sendTextMessage(msg);
                }
            }, index * 250);
        }
    }

    final TTTalkContent.ChatMessage setMessageState(String messageId, int newState) {
        TTTalkContent.ChatMessage messageInfo = findMessageById(messageId);
        if (messageInfo != null) {
            messageInfo.sendState = newState;
        }
        return messageInfo;
    }

    final void setMessageSent(String messageId, long chatDate, int newState) {
        TTTalkContent.ChatMessage messageInfo = findMessageById(messageId);
        if (messageInfo != null) {
            messageInfo.timestamp = chatDate;
            messageInfo.sendState = newState;
        }
    }

    private void updateTitle() {
        TTTalkContent.GroupInfo groupMember = this.chatRoom.getGroupInfo();
        String roomTitle = this.chatRoom.getDisplayName(this);
        if (this.chatRoom.getMemberCount() > 1) {
            this.titleView.setText(String.format("%s (%d)", new Object[]{roomTitle, Integer.valueOf(this.chatRoom.getMemberCount())}));
        } else if (groupMember == null || groupMember.memberCount <= 0) {
            this.titleView.setText(roomTitle);
        } else {
            this.titleView.setText(String.format("%s(%d)", new Object[]{roomTitle, Integer.valueOf(groupMember.memberCount)}));
        }
    }

    private void setEditMode(boolean visible) {
        if (visible) {
            this.editPanel.setVisibility(0);
            this.messageInput.setText(this.searchKeyword);
            this.messageInput.requestFocus();
            this.editPanel.post(new Runnable() {
                public void run() {
                    InputUtils.showKeyboard(ChattActivity.this, ChattActivity.this.messageInput, null);
                    ChattActivity.this.emptyView.setVisibility(8);
                    ChattActivity.this.drawerLayout.setEnabled(false);
                }
            });
            return;
        }
        this.searchKeyword = null;
        this.searchIds.clear();
        this.editPanel.setVisibility(8);
        this.emptyView.setVisibility(0);
        this.chatInput.requestFocus();
        this.drawerLayout.setEnabled(true);
    }

    private void startShakeAnimation(MessageViewHolder viewHolder) {
        if (viewHolder != null && viewHolder.messagePanel != null) {
            if (this.shakeAnimation != null && this.shakeAnimation.hasStarted()) {
                this.shakeAnimation.cancel();
            }
            this.shakeAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, DisplayUtils.dpToPx(5.0f));
            this.shakeAnimation.setInterpolator(new CycleInterpolator(2.0f));
            this.shakeAnimation.setDuration(1000);
            viewHolder.messagePanel.setAnimation(this.shakeAnimation);
        }
    }

    private void showMemberPicker() {
        ActionMenu actionMenu = new ActionMenu(this);
        for (int index = 0; index < this.counsellingMenus.size(); index++) {
            TTTalkContent.ChatMember item = this.counsellingMenus.get(index);
            actionMenu.addItem(new ActionMenu.ActionMenuItem(item.optionType, item.optionLabel));
        }
        actionMenu.setListener(new ActionMenu.ActionMenuListener() {
            public void onItemSelected(ActionMenu actionMenu, ActionMenu.ActionMenuItem menuItem) {
                ChattActivity.this.shareChattHistory(menuItem.value);
                actionMenu.dismiss();
            }
        });
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        actionMenu.setMaxHeight(metrics.heightPixels / 2);
        actionMenu.show(this.chatListView);
    }

    private void setAttachPanelVisible(boolean visible) {
        if (visible) {
            if (this.bottomPanel.getVisibility() != View.VISIBLE) {
                this.bottomPanel.setVisibility(View.VISIBLE);
                Animation animation2 = AnimationUtils.loadAnimation(this, com.lorsatix.mthink.hywu.R.anim.slide_from_bottom);
                this.bottomPanel.startAnimation(animation2);
                this.chatInput.setEnabled(false);
                return;
            }
            return;
        }
        if (this.bottomPanel.getVisibility() == View.VISIBLE) {
            this.chatInput.setEnabled(true);
            Animation animation22 = AnimationUtils.loadAnimation(this, com.lorsatix.mthink.hywu.R.anim.slide_to_bottom);
            animation22.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    ChattActivity.this.bottomPanel.setVisibility(View.GONE);
                }
            });
            this.bottomPanel.startAnimation(animation22);
        }
    }

    private void pickPhotoFromCamera() {
        try {
            File filePath = FileLoader.generatePicturePath(TTTalkApplication.appContext);
            if (filePath != null) {
                this.cameraImageUri = Uri.fromFile(filePath);
                if (AppConfig.isAndroid11OrLater()) {
                    this.cameraImageUri = FileProvider.getUriForFile(this, TTTalkApplication.appContext.getPackageName() + ".provider", filePath.getAbsoluteFile());
                }
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra("output", this.cameraImageUri);
                startActivityForResult(Intent.createChooser(intent, getText(com.lorsatix.mthink.hywu.R.string.popup_title_pick_choose_photo)), 12);
            }
        } catch (ActivityNotFoundException ex) {
            Logger.error("ChattActivity", "doPickPhotoFromCamera - Exception=" + ex.getMessage(), ex);
        }
    }

    private void showAttachPanel() {
        boolean isShowKeyboard = this.keyboardHandle.isKeyboardShown();
        if (Logger.debugEnabled || Logger.infoEnabled) {
            Logger.debug("ChattActivity", "showKeypadAttachPanel - isShowKeyboard=" + isShowKeyboard);
        }
        if (this.keyboardHandle.isKeyboardShown()) {
            this.keyboardHelper = new AttachPopup(this);
            this.keyboardHelper.setContentView(this.attachMenu);
            this.keyboardHelper.showAt(this.extraPanel, this.emptyView);
            this.keyboardHelper.setDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    ChattActivity.this.keyboardHelper.dismiss();
                    ChattActivity.this.keyboardHelper = null;
                }
            });
            return;
        }
        int keypadHeight = this.avatarLoader.getKeypadHeight();
        if (Logger.debugEnabled || Logger.infoEnabled) {
            Logger.debug("ChattActivity", "showKeypadAttachPanel - panel height=" + keypadHeight);
        }
        ViewGroup.LayoutParams layoutParams = this.extraPanel.getLayoutParams();
        layoutParams.height = keypadHeight;
        layoutParams.width = -1;
        this.extraPanel.setLayoutParams(layoutParams);
        if (this.extraPanel.getChildCount() == 0) {
            this.extraPanel.addView(this.attachMenu);
        }
        this.extraPanel.setVisibility(View.VISIBLE);
        scrollToBottomIfNeeded();
    }

    public static void startChatWithTopic(Activity from, String topic) {
        Intent intent = new Intent(from, ChattActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("chatt_room_action", 1);
        intent.putExtra("chatt_room_topic", topic);
        from.startActivity(intent);
        from.overridePendingTransition(0, 0);
    }

    private void pickVideoFromGallery() {
        try {
            Intent intent = new Intent("android.intent.action.GET_CONTENT", (Uri) null);
            intent.setType("video/mp4");
            intent.putExtra("android.intent.extra.LOCAL_ONLY", false);
            startActivityForResult(Intent.createChooser(intent, getText(com.lorsatix.mthink.hywu.R.string.popup_title_pick_choose_video)), 13);
        } catch (ActivityNotFoundException ex) {
            Logger.error("ChattActivity", "doPickVideoFromGallery - Exception=" + ex.getMessage(), ex);
        }
    }

    public static void startChatWithGroup(Activity from, String groupId) {
        Intent intent = new Intent(from, ChattActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("chatt_room_action", 3);
        intent.putExtra("tttalk_fragment_group_id", groupId);
        from.startActivity(intent);
        from.overridePendingTransition(com.lorsatix.mthink.hywu.R.anim.slide_from_bottom, com.lorsatix.mthink.hywu.R.anim.hold);
    }

    private void sendVideoCall() {
        if (Logger.debugEnabled || Logger.infoEnabled) {
            Logger.debug("ChattActivity", "sendMessageExitUser - try send Message to exist room");
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage("air.thingthing");
        if (intent == null) {
            Toast.makeText(this, com.lorsatix.mthink.hywu.R.string.teleface_not_install_app, Toast.LENGTH_LONG).show();
            Intent install = new Intent("android.intent.action.VIEW");
            install.setData(Uri.parse("http://203.0.113.10:140/thingthing.apk"));
            startActivity(install);
            return;
        }
        try {
            String schema = buildTeleFaceSchema(true);
            JSONObject params = new JSONObject();
            params.put("senderName", AppConfig.DeviceInfo.getSignature());
            params.put("teleFaceSchema", schema);
            this.chatMessenger.publishVideoCall(this, this.chatRoom.topic, this.currentUserId, params.toString(), new IMqttActionListener() {
                public void onSuccess(IMqttToken asyncActionToken) {
                    try {
                        Intent intent = new Intent();
                        intent.setClassName("air.thingthing", "air.thingthing.AppEntry");
                        intent.setData(Uri.parse(ChattActivity.this.buildTeleFaceSchema(false)));
                        ChattActivity.this.startActivity(intent);
                    } catch (Exception ex) {
                        Logger.error("ChattActivity", "sendVideoCalling - start Teleface Application, Exception=" + ex.getMessage(), ex);
                    }
                }

                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (Logger.debugEnabled) {
                        try {
                            Logger.error("ChattActivity", "onFailure - [PUBLISH] sendVideoCalling - reasonCode=" + asyncActionToken.getException().getReasonCode(), exception);
                        } catch (Exception e) {
                        }
                    }
                    DialogHelper.showResourceDialog(ChattActivity.this, 4278190080L, com.lorsatix.mthink.hywu.R.string.error_network_server_connecting, null).show();
                }
            });
        } catch (Exception ex2) {
            Logger.error("ChattActivity", "sendMessageExitUser - Exception=" + ex2.getMessage(), ex2);
        }
    }
}
