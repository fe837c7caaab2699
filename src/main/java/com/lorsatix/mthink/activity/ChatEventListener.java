/*
 * Applies chat repository events to an open ChattActivity. These cover message arrivals, delivery
 * and echo confirmations, reader enter and leave notices, room invite, exit and close notices, and
 * reconnection. It reads and mutates the activity's package-level fields directly (chatRoom,
 * messages, mapReaders, chatMessenger, chatStore and others), so the state lives in the activity,
 * not here. Every handler except onEventIgnored, onChatClientConnectionLost and onConnected first
 * drops events whose topic does not match the current room. Each handler that adds or re-times
 * messages then refreshes the list or notifies the adapter.
 */
package com.lorsatix.mthink.activity;

import android.text.TextUtils;

import app.settings.AppConfig;
import app.util.AppUtils;

import com.lorsatix.mthink.store.TTTalkContent;

import debug.LogConfig;
import debug.Logger;

import chat.ChatRepository;

import app.profile.BackgroundTask;

import java.util.Collections;
import java.util.HashMap;

class ChatEventListener implements ChatRepository.ChatRepositoryListener {
    /**
     * The activity whose fields every handler reads and changes.
     */
    final ChattActivity chatActivity;

    ChatEventListener(ChattActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public void onDeliveryComplete(String topic, int state, String messageId) {
        if (!chatActivity.chatRoom.matchesTopic(topic)) return;

        // Only state 1 with a non-empty message id is acted on. Every other state is ignored.
        if (state == 1) {
            if (!TextUtils.isEmpty(messageId)) {
                if (Logger.enabled || Logger.verboseEnabled)
                    Logger.d("ChattActivity", "OnDeliveryComplete - [MSG_STATE_SUCCESS] send success, messageId=" + messageId);

                // A null return skips all further work, including the refresh.
                final TTTalkContent.ChatMessage messageSent = chatActivity.setMessageState(messageId, 1);
                if (messageSent != null) {
                    final String[] userIds = messageSent.getReaderIds();
                    if (userIds != null && userIds.length > 0) {
                        // Reader counting runs in a task submitted to chatMessenger. The result is
                        // posted to the list view, so unreadCount and the refresh change on the UI
                        // thread.
                        chatActivity.chatMessenger.submit(new BackgroundTask(6) {
                            @Override
                            public void runInBackground() {
                                int readCount = chatActivity.chatStore.countReaders(messageSent, userIds);
                                final int sendCount = readCount;
                                chatActivity.chatListView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        messageSent.unreadCount = sendCount;
                                        chatActivity.refreshChatList();
                                    }
                                });
                            }
                        });
                    } else {
                        // With no reader ids there is nothing to count, so the list refreshes at
                        // once.
                        chatActivity.refreshChatList();
                    }
                }
            }
        }
    }

    @Override
    public void onEventIgnored(String topic, int messageType, long messageTime) {
    }

    @Override
    public void onChatMessagesArrived(TTTalkContent.ChatMessage[] newMessages) {
        try {
            int length = newMessages.length;
            boolean hasArrived = false;
            for (int i = 0; i < length; i++) {
                final TTTalkContent.ChatMessage newMessage = newMessages[i];
                // Messages for other rooms are skipped one by one, and the rest of the batch is
                // still processed.
                if (!chatActivity.chatRoom.matchesTopic(newMessage.topic)) continue;

                TTTalkContent.ChatMessage existMessage = chatActivity.findMessageByKey(newMessage.messageId);
                if (existMessage != null) {
                    if (Logger.enabled || Logger.verboseEnabled)
                        Logger.w("ChattActivity", "OnChatMessagesArrived - de-duplication - message id=" + newMessage.messageId);

                    // A duplicate id counts only when its timestamp is newer. With an existing
                    // 100, an incoming 100 is skipped, while an incoming 150 updates the stored
                    // message's timestamp with state 1.
                    if (newMessage.timestamp <= existMessage.timestamp) {
                        continue;
                    }
                    hasArrived = true;

                    chatActivity.setMessageSent(newMessage.messageId, newMessage.timestamp, 1);
                }
                else {
                    if (Logger.enabled || Logger.verboseEnabled)
                        Logger.d("ChattActivity", "OnChatMessagesArrived - topic=" + newMessage.topic + ", senderId=" + newMessage.senderId + ", mMessageId=" + newMessage.messageId);

                    if (LogConfig.enabled) LogConfig.log("OnChatMessagesArrived - topic=" + newMessage.topic + ", senderId=" + newMessage.senderId + ", mMessageId=" + newMessage.messageId);

                    // New messages are appended unsorted, and the sort after the loop puts them in
                    // order.
                    chatActivity.messages.add(newMessage);
                    hasArrived = true;
                }
            }
            // Sorting and refreshing happen once per batch, and only when something was added or
            // updated.
            if (hasArrived) {
                Collections.sort(chatActivity.messages, new TTTalkContent.OutgoingMessage());
                chatActivity.refreshChatList();
            }
        }
        catch (Exception e) {
            // An exception stops the rest of the batch and is only logged. Messages added before
            // it stay in the list without the sort.
            if (Logger.enabled || Logger.verboseEnabled)
                Logger.e("ChattActivity", "OnChatMessagesArrived - Exception=" + e.getMessage(), e);
        }
    }

    @Override
    public void onReadLeaveMessageArrived(String topic, String senderId, String readerId) {
        if (!chatActivity.chatRoom.matchesTopic(topic)) return;

        // remove user in reader
        chatActivity.popMapReader(senderId, readerId);

        if (Logger.enabled || Logger.verboseEnabled)
            Logger.d("ChattActivity", "onReadLeaveMessageArrived - handler, topic=" + topic + ", senderId=" + senderId);
    }

    @Override
    public void onReadEnterMessageArrived(String topic, String senderId, String readerId, long lastReadTimeStamp, HashMap<String, Integer> readers) {
        if (!chatActivity.chatRoom.matchesTopic(topic)) return;
        try {
            // Reader tracking and read acks happen only while the activity is visible. The
            // read-count update below runs either way.
            if (chatActivity.isVisible()) {
                if (AppConfig.compressionEnabled) {
                    // With compressionEnabled, the current user's own entry triggers only a read
                    // ack, and other senders are only recorded as readers. Without it, both happen
                    // for every sender.
                    if (chatActivity.currentUserId.equals(senderId)) {
                        chatActivity.chatMessenger.sendReadAck(chatActivity.chatRoom.topic, chatActivity.currentUserId);
                    } else {
                        chatActivity.putMapReader(senderId, readerId);
                    }
                } else {
                    chatActivity.putMapReader(senderId, readerId);
                    chatActivity.chatMessenger.sendReadAck(chatActivity.chatRoom.topic, chatActivity.currentUserId);
                }
            }

            if (Logger.enabled || Logger.verboseEnabled)
                Logger.d("ChattActivity", "onReadEnterMessageArrived - handler, topic=" + topic + ", senderId=" + senderId);

            // update the read counts of the latest messages, capped at the member count
            if (lastReadTimeStamp != 0L && readers != null) {
                // Walks messages from newest to oldest and stops once every reader entry has been
                // matched. With 2 entries matching the last and third-last messages, the loop ends
                // at the third-last, and older messages are untouched.
                int halfCount = chatActivity.getListCount();
                int readersLeft = readers.size();
                for (int i = chatActivity.messages.size() - 1; i >= 0 && readersLeft > 0; i--) {
                    TTTalkContent.ChatMessage msg = chatActivity.messages.get(i);
                    Integer readCount = readers.get(msg.messageId);
                    if (readCount != null) {
                        msg.unreadCount = readCount.intValue();
                        // Values above getListCount are clamped to it, so an entry of 12 with a
                        // count of 10 stores 10.
                        if (msg.unreadCount > halfCount) msg.unreadCount = halfCount;
                        readersLeft--;
                    }
                }
                // Notifies the adapter directly, without sorting, since only counts changed.
                chatActivity.messageAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception e) {
            Logger.e("ChattActivity", "onReadEnterMessageArrived - Exception=" + e.getMessage(), e);
        }
    }

    @Override
    public void onReadHereMessageArrived(String topic, String senderId, long lastReadTime, String memberId) {
        if (!chatActivity.chatRoom.matchesTopic(topic)) return;

        chatActivity.putMapReader(senderId, memberId);

        if (Logger.enabled || Logger.verboseEnabled)
            Logger.d("ChattActivity", "onReadHereMessageArrived - handler, topic=" + topic + ", senderId=" + senderId);
    }

    @Override
    public void onNoticeInviteRoomNoMessage(String topic, String messageType, long messageId, TTTalkContent.ChatRoom roomInfo) {
        if (!chatActivity.chatRoom.matchesTopic(topic)) return;

        if (Logger.enabled || Logger.verboseEnabled)
            Logger.d("ChattActivity", "OnNoticeInviteRoomArrived - handler, topic=" + topic + ", message is none");

        // For room type 20 in a visible activity, read-enter is sent now with messageId.
        // draftLoaded is also set, which lets onConnected resend read-enter after a reconnect.
        if (roomInfo.type == 20) {
            if (chatActivity.isVisible()) {
                chatActivity.draftLoaded = true;
                chatActivity.chatMessenger.sendReadEnter(chatActivity.chatRoom.topic, messageId);
            }
        }
        // The room is replaced after the topic check, so later events are matched against
        // roomInfo.
        chatActivity.setChatRoom(roomInfo);
    }

    @Override
    public void onNoticeInviteRoomArrived(String topic, TTTalkContent.ChatRoom roomInfo, TTTalkContent.ChatMessage latestMessage) {
        if (!chatActivity.chatRoom.matchesTopic(topic)) return;

        if (Logger.enabled || Logger.verboseEnabled)
            Logger.d("ChattActivity", "OnNoticeInviteRoomArrived - handler, topic=" + topic + ", message=" + ((TTTalkContent.OutgoingMessage) latestMessage).text);

        chatActivity.setChatRoom(roomInfo);

        // The latest message is appended and the list refreshed, without the sort used for
        // arrivals.
        chatActivity.messages.add(latestMessage);
        chatActivity.refreshChatList();
    }

    @Override
    public void onNoticeExitRoomArrived(String topic, String translatedText, TTTalkContent.ChatRoom roomInfo, TTTalkContent.ChatMessage latestMessage) {
        if (!chatActivity.chatRoom.matchesTopic(topic)) return;

        if (Logger.enabled || Logger.verboseEnabled)
            Logger.d("ChattActivity", "OnNoticeExitRoomArrived - topic=" + topic + ", message=" + ((TTTalkContent.OutgoingMessage) latestMessage).text);

        // translatedText is the sender key for popMapReader, and the name is resolved from it and
        // the message id.
        String userName = AppUtils.resolveName(translatedText, latestMessage.messageId);
        chatActivity.popMapReader(translatedText, userName);

        chatActivity.setChatRoom(roomInfo);

        chatActivity.messages.add(latestMessage);
        chatActivity.refreshChatList();
    }

    @Override
    public void onNoticeMemberLeaveArrived(String newTopic, String userId, TTTalkContent.ChatRoom roomInfo, String roomName) {
        if (!chatActivity.chatRoom.matchesTopic(newTopic)) return;

        if (Logger.enabled || Logger.verboseEnabled)
            Logger.d("ChattActivity", "OnNoticeExitRoomArrived - topic=" + newTopic + ", roomType=ROOM_TYPE_MEMBER_LEAVE");

        // The leaving user is removed from the readers map before the room info is replaced.
        chatActivity.popMapReader(userId, roomName);
        chatActivity.setChatRoom(roomInfo);
    }

    @Override
    public void onNoticeCloseRoomArrived(String topic, TTTalkContent.ChatRoom roomInfo) {
        if (!chatActivity.chatRoom.matchesTopic(topic)) return;

        if (Logger.enabled || Logger.verboseEnabled)
            Logger.d("ChattActivity", "onNoticeCloseRoomArrived - topic=" + topic);
        // A closed room ends the activity through its onInit.
        chatActivity.onInit();
    }

    @Override
    public void onChatClientConnectionLost(String topic, String chatTopic) {
        // There is no topic check here. The first argument is looked up as a key in mapReaders,
        // and only a present key is removed.
        if (chatActivity.mapReaders.containsKey(topic)) {
            if (Logger.enabled || Logger.verboseEnabled)
                Logger.d("ChattActivity", "onChatClientConnectionLost - handler, senderId=" + topic);

            chatActivity.popMapReader(topic, chatTopic);
        }
    }

    @Override
    public void onConnected() {
        final String topic = chatActivity.chatRoom != null ? chatActivity.chatRoom.topic : null;
        if (!TextUtils.isEmpty(topic)) {
            // A resend needs a known topic, draftLoaded set, no member popup open and a visible
            // activity. The stored last-read timestamp is then sent again as read-enter.
            if (chatActivity.draftLoaded == true) {
                if (!chatActivity.memberPopOpened && chatActivity.isVisible()) {
                    if (Logger.enabled) {
                        Logger.d("ChattActivity", "onConnected - topic=" + topic + ", connntected, so sendChatReadEnter");
                    }
                    // send the stored last read time to the chat room again
                    long lastReadTime = chatActivity.chatStore.getLastReadTimestamp(chatActivity.chatRoom.topic, chatActivity.currentUserId);
                    chatActivity.chatMessenger.sendReadEnter(chatActivity.chatRoom.topic, lastReadTime);
                }
            }
        }
    }

    @Override
    public void onChatMessageEchoed(String topic, int state, String messageId, String response, long readTimestamp) {
        if (!chatActivity.chatRoom.matchesTopic(topic)) return;

        if (Logger.enabled || Logger.verboseEnabled)
            Logger.d("ChattActivity", "OnChatMessageEchoed - handler, topic=" + topic + ", messageId=" + messageId + ", timeStamp=" + readTimestamp);

        // The echo's timestamp becomes the message's time with state 1. The list is re-sorted
        // because that new time can move the message.
        chatActivity.setMessageSent(messageId, readTimestamp, 1);
        Collections.sort(chatActivity.messages, new TTTalkContent.OutgoingMessage());
        chatActivity.messageAdapter.notifyDataSetChanged();
    }
}

;
