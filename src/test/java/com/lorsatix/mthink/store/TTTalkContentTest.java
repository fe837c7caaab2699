package com.lorsatix.mthink.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.store.TTTalkContent.ChatMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChatRoom;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachFile;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachImage;
import com.lorsatix.mthink.store.TTTalkContent.FeedItem;
import com.lorsatix.mthink.store.TTTalkContent.FeedRecipient;
import com.lorsatix.mthink.store.TTTalkContent.GroupBatch;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;
import com.lorsatix.mthink.store.TTTalkContent.Notification2;
import com.lorsatix.mthink.store.TTTalkContent.OutgoingMessage;
import com.lorsatix.mthink.store.TTTalkContent.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;

/** The content contract against a real TTTalkDBProvider database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TTTalkContentTest {
    private Context context;
    private ContentStore store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TTTalkApplication.appContext = context;
        Robolectric.setupContentProvider(TTTalkDBProvider.class, TTTalkContent.AUTHORITY);
        store = ContentStore.getInstance();
    }

    @After
    public void tearDown() {
        TTTalkDBProvider.resetDatabase(context);
    }

    private UserInfo user(String id, String name, String dept) {
        UserInfo user = new UserInfo();
        user.userId = id;
        user.userName = name;
        user.deptName = dept;
        user.thumbUrl = "/t/" + id;
        user.save(context);
        return user;
    }

    @Test
    public void savedUserIsFoundUnderEveryName() {
        user("kim@x", "Kim", "Sales");
        UserInfo found = store.findUser("kim@x");
        assertEquals("Kim", found.name);
        assertEquals("Sales", found.dept);
        assertEquals("kim@x", found.id);
        assertEquals("/t/kim@x", found.photoUrl);
        assertNull(store.findUser("nobody@x"));

        Cursor cursor = store.searchUsers("ki", true);
        assertTrue(cursor.moveToFirst());
        assertEquals("Kim", TTTalkContent.fromCursor(cursor, UserInfo.class).getDisplayName());
        cursor.close();
    }

    @Test
    public void aliasAssignedLastWins() {
        FeedItem feed = new FeedItem();
        feed.feedContent = "old";
        feed.normalize();
        feed.content = "new";
        feed.normalize();
        assertEquals("new", feed.feedContent);
        assertEquals("new", feed.body);
    }

    private FeedItem parsedFeed(String feedId, String groupId, long start) {
        FeedItem feed = new FeedItem();
        feed.feedId = feedId;
        feed.registerUserId = "kim@x";
        feed.feedContent = "hello";
        FeedRecipient group = new FeedRecipient();
        group.id = groupId;
        group.type = 20;
        feed.recipients.add(group);
        FeedAttachImage image = new FeedAttachImage();
        image.fileId = "img1";
        image.webUrl = "/w/img1";
        image.width = 10;
        feed.addMedia(image);
        FeedAttachFile file = new FeedAttachFile();
        file.fileId = "f1";
        file.fileName = "a.txt";
        feed.addFile(file);
        feed.startDate = start;
        feed.endDate = start + 3600000L;
        feed.startDateText = TTTalkContent.formatDate(start);
        return feed;
    }

    @Test
    public void savedFeedsComeBackWithAttachmentsAndByGroup() {
        user("kim@x", "Kim", "Sales");
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.MARCH, 15, 10, 0);
        ArrayList<FeedItem> feeds = new ArrayList<FeedItem>();
        feeds.add(parsedFeed("F1", "G1", day.getTimeInMillis()));
        feeds.add(parsedFeed("F2", "G2", day.getTimeInMillis()));
        store.saveFeeds(feeds);

        FeedItem stored = store.findFeedItem(0, "F1");
        assertNotNull(stored);
        assertTrue(stored.hasLocalId());
        assertEquals("hello", stored.body);
        assertEquals("Kim", stored.getWriterName());
        assertEquals("img1", stored.getImages().get(0).fileId);
        assertEquals("a.txt", stored.getFiles().get(0).originalName);
        assertEquals(20240315L, stored.startMillis);
        assertEquals("G1", stored.groupId);

        ArrayList<FeedItem> events = store.getFeedsByGroup("G1");
        assertEquals(1, events.size());
        assertEquals("F1", events.get(0).feedId);

        stored.syncState = 2;
        ArrayList<FeedItem> removed = new ArrayList<FeedItem>();
        removed.add(stored);
        store.saveFeeds(removed);
        assertNull(store.findFeedItem(0, "F1"));
    }

    private void message(String topic, String id, long time, String text) {
        OutgoingMessage message = new OutgoingMessage();
        message.topic = topic;
        message.messageId = id;
        message.timestamp = time;
        message.senderId = "kim@x";
        message.setContent(text);
        message.attach(context);
    }

    @Test
    public void chatPagesAddOlderMessagesInFront() {
        String topic = ChatRoom.topicFromId("R1");
        assertEquals("R1", ChatRoom.roomIdFor(topic));
        ChatRoom room = new ChatRoom();
        room.roomId = topic;
        room.roomType = 20;
        room.attach(context);
        for (int i = 0; i < 120; i++) message(topic, "m" + i, 1000L + i, "text " + i);
        message(topic, "m5", 1005L, "duplicate");

        assertEquals(120, store.countMessages(topic));
        ArrayList<ChatMessage> shown = new ArrayList<ChatMessage>();
        assertEquals(50, store.loadPage(shown, topic, 1, 120));
        assertEquals("m70", shown.get(0).messageId);
        assertEquals(50, store.loadPage(shown, topic, 2, 120));
        assertEquals("m20", shown.get(0).messageId);
        assertEquals("text 119", store.findLastMessage(topic).getText());
        assertEquals("text 119", store.findRoomByTopic(topic).lastMessage);

        store.deleteRoomFor(topic, "me@x");
        assertNull(store.findRoomByTopic(topic));
        assertEquals(0, store.countMessages(topic));
    }

    @Test
    public void groupBatchStoresGroupMembersAndRoom() throws Exception {
        GroupBatch batch = new GroupBatch();
        batch.load("{\"grpId\":\"G9\",\"grpName\":\"Team\",\"grpType\":20,\"skinColor\":3,"
                + "\"members\":[{\"userId\":\"lee@x\",\"userName\":\"Lee\",\"mbrType\":1}]}");
        batch.apply(context);

        GroupInfo group = store.findGroup("G9");
        assertEquals("Team", group.title);
        assertEquals(3, group.colorIndex);
        assertTrue(batch.changed);
        assertTrue(store.isGroupMember("G9", "lee@x"));
        assertEquals(1, store.getGroupMember("G9", "lee@x").role);
        assertEquals(ChatRoom.topicFromId("G9"), batch.group.topic);
        assertEquals(10, batch.group.roomType);
    }

    @Test
    public void notificationsListPendingRequestsFirst() {
        Notification2 feed = new Notification2().fromMessage(store, "kim@x",
                "{\"type\":1,\"idKey\":\"F1\",\"text\":\"new post\"}", 2000L);
        feed.pushId = "p1";
        feed.save(context);
        Notification2 request = Notification2.create("9000", 60, "{\"grpId\":\"G1\",\"userId\":\"lee@x\"}");
        request.type = 8;
        request.key = "G1/lee@x";
        request.accept = new TTTalkContent.GroupAccept();
        request.time = 1000L;
        context.getContentResolver().insert(Notification2.CONTENT_URI, request.toValues());

        final boolean[] pending = new boolean[1];
        ArrayList<Notification2> list = store.loadNotifications(new TTTalkContent.ReadCallback() {
            @Override
            public void onReadState(boolean value) {
                pending[0] = value;
            }
        });
        assertEquals(2, list.size());
        assertEquals(8, list.get(0).type);
        assertTrue(pending[0]);
        assertEquals("F1", ((FeedItem) list.get(1).payload).feedId);
        assertTrue(store.existingIds().contains("G1/lee@x"));
        assertTrue(store.hasArrived("p1"));
        assertFalse(list.get(0).isRemovable());
    }
}
