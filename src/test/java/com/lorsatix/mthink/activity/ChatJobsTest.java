/*
 * Drives the app's chat screens under Robolectric the way a user does, with taps, long presses and
 * popup picks, after a fresh login in each test, and checks the results both on screen and on an
 * MQTT broker. A Peer is a second Paho client whose URI comes from the mthink.mqtt.uri system
 * property. It publishes payloads built with the app's own encoder and queues, decoded, everything
 * it receives, so a test can assert what the app sent. Row lookups lay a ListView out at a fixed
 * size and match the adapter item behind each child. Every activity built through show is recorded
 * so that reset can tear the screens down before AppSession.reset runs.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lorsatix.mthink.AppSession.waitFor;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorsatix.mthink.AppSession;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.hywu.settings.DatabankSettings;
import com.lorsatix.mthink.mqtt.service.MQTTNServiceWatcher;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.view.PanelGridMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import chat.ChatRepository;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import payload.AdmissionMessage;
import payload.LeaveMessage;
import payload.Payload;
import payload.PayloadMessageDemuxDecoder;
import payload.PayloadMessageDemuxEncoder;
import payload.ReadMessage;

/**
 * Chat jobs (J10-J20) from the chat list of the main screen, against the stand-in server and the
 * broker. The other user's device is a second MQTT client speaking the app's payload format.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * The other device for the current test, or null when the test needs none. JUnit 4 builds a
     * new instance for each test, so it starts as null every time and reset closes it only when a
     * test set it.
     */
    private Peer peer;
    /**
     * Controllers in the order show built them. Reset walks this list backwards, so screens opened
     * from the main screen (rooms, pickers, reader lists) are destroyed before it.
     */
    private final ArrayList<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Runs before any screen is built or any login is made in a test.
        AppSession.start();
    }

    @After
    public void reset() throws Exception {
        // Closed before the screens are destroyed, so no more broker traffic from this test
        // reaches the app while it shuts down.
        if (peer != null) peer.close();
        // screens close as at the end of a session, so their listeners leave the app's singletons
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                // Each screen goes through pause, stop and destroy in that order. A screen that
                // finished itself, such as a room closed by ending a counselling chat, can throw
                // here; the catch keeps the loop going so the remaining screens are still torn
                // down.
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        // A static field that tenantPolicyLimitsAttachments replaces with its own settings.
        // Clearing it keeps that policy from carrying into later tests that run in the same
        // process.
        TTTalkApplication.appSettings = null;
        // Last, after every screen has been destroyed.
        AppSession.reset();
    }

    /** What the other device received: the topic and the decoded payload. */
    static final class Received {
        final String topic;
        /**
         * Already decoded with PayloadMessageDemuxDecoder, so callers test its type with
         * instanceof and cast it.
         */
        final Payload payload;

        Received(String topic, Payload payload) {
            this.topic = topic;
            this.payload = payload;
        }
    }

    /** The other user's device: a second MQTT client speaking the app's payload format. */
    static final class Peer {
        final MqttClient client;
        /**
         * Serves two purposes: its hashCode becomes the sender id of every chat message this peer
         * says, and it names the peer in the assertion message of next.
         */
        final String userId;
        /**
         * Filled on Paho's callback thread and drained by next on the test thread; the blocking
         * queue carries the entries across safely. Entries that next skips are dropped for good.
         */
        final LinkedBlockingQueue<Received> received = new LinkedBlockingQueue<>();

        /**
         * Connects before it subscribes, and subscribes before it returns, so anything published
         * after construction on these topics gets queued. With no topics the peer only publishes.
         */
        Peer(String userId, String... topics) throws Exception {
            this.userId = userId;
            // The client id is "peer" plus nanoTime modulo 100000. For example, nanoTime 123456789
            // gives "peer56789". Memory persistence keeps no session state on disk.
            client = new MqttClient(System.getProperty("mthink.mqtt.uri"), "peer" + System.nanoTime() % 100000, new MemoryPersistence());
            client.connect();
            for (String topic : topics) {
                // QoS 1 subscription. Each arriving message is decoded with a new decoder from a
                // buffer that wraps its raw bytes.
                client.subscribe(topic, 1, (t, m) -> received.add(new Received(t, new PayloadMessageDemuxDecoder().decode(ByteBuffer.wrap(m.getPayload())))));
            }
        }

        /**
         * Encodes with the app's own encoder, so the app decodes this payload exactly as it would
         * one from a real device.
         */
        void publish(String topic, Payload p) throws Exception {
            MqttMessage m = new MqttMessage(new PayloadMessageDemuxEncoder().encode(p));
            // QoS 1, the same level the peer subscribes with.
            m.setQos(1);
            client.publish(topic, m);
        }

        /**
         * The content type is passed as its byte code. The tests use 1 with plain text, 4 with
         * file JSON (url, fileName, fileSize) and 3 with video JSON. The timestamp is the current
         * time and the string array is always empty.
         */
        void say(String topic, int contentType, String messageId, String contents) throws Exception {
            publish(topic, new payload.ChatMessage(payload.ChatMessage.ContentsType.fromCode((byte) contentType),
                    System.currentTimeMillis(), userId.hashCode(), messageId, new String[0], contents));
        }

        /** The next payload of the type the peer receives (others are skipped). */
        <T extends Payload> Received next(Class<T> type) throws Exception {
            // Matches the type on any topic the peer subscribes to.
            return next(type, null);
        }

        /** The next payload of the type the peer receives on a topic (null: any). */
        <T extends Payload> Received next(Class<T> type, String topic) throws Exception {
            // At most 100 polls of 50 ms each, so about five seconds of queue waiting in all, plus
            // the time spent in AppSession.idle. Each poll that times out or returns a
            // non-matching entry gives the app a turn before polling again, since the app may
            // still have to act before it publishes.
            for (int i = 0; i < 100; i++) {
                Received r = received.poll(50, TimeUnit.MILLISECONDS);
                if (r != null && type.isInstance(r.payload) && (topic == null || topic.equals(r.topic))) return r;
                AppSession.idle();
            }
            // Reached only when none of the 100 polls matched. The error names the expected type
            // and the peer's user id.
            throw new AssertionError("no " + type.getSimpleName() + " reached " + userId);
        }

        void close() throws Exception {
            // Disconnects only when still connected; the client object is not reused after this.
            if (client.isConnected()) client.disconnect();
        }
    }

    private <T extends Activity> T show(Class<T> type, Intent intent) {
        // Robolectric does not launch activities on its own. setup runs create, start,
        // post-create, resume and makes the screen visible, so the returned activity is ready for
        // taps.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        // Recorded here so reset destroys it even when the test fails first.
        screens.add(screen);
        return screen.get();
    }


    /** Logs in from the splash, opens the main screen and connects the chat session as the app does. */
    private TTTalkMainActivity logIn(String id, String password) throws Exception {
        // AppSession.logIn gives the intent the splash would start. Showing the main screen from
        // it stands for the user arriving after a login.
        TTTalkMainActivity main = show(TTTalkMainActivity.class, AppSession.logIn(id, password));
        Intent service;
        // Robolectric only records started services. This drains every recorded start and runs the
        // MQTT watcher by hand with create and a start command; any other service start is
        // discarded.
        while ((service = shadowOf(AppSession.app()).getNextStartedService()) != null) {
            if (MQTTNServiceWatcher.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(MQTTNServiceWatcher.class, service).create().startCommand(0, 1);
            }
        }
        ChatRepository chat = ChatRepository.getInstance(AppSession.app());
        // The watcher's start is what this waits on. Without the loop above, the chat session
        // would never connect and every test would time out here.
        waitFor("chat session connected", chat::isConnected);
        return main;
    }

    private static ChattListFragment chatList(TTTalkMainActivity main) {
        // Returns the first chat list fragment the main screen holds; the assertion fails when the
        // chat tab has no such fragment.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChattListFragment) return (ChattListFragment) f;
        }
        throw new AssertionError("no chat list");
    }

    /** The laid-out row of a list whose item satisfies the test, or null. */
    private static View row(ListView list, java.util.function.Predicate<Object> item) {
        // A detached ListView creates no child rows. Measuring it at exactly 480 by 4000 pixels
        // and laying it out there builds the rows for the items that fit. An item below that
        // height counts as not found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i shows the adapter item at the first visible position plus i, so the item and
            // its view are matched without relying on view tags.
            Object o = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (o != null && item.test(o)) return list.getChildAt(i);
        }
        // Callers read null as "not listed", both while waiting for a row to appear and when
        // asserting that it is gone.
        return null;
    }

    private static View roomRow(ListView rows, String topic) {
        // Matches only ChatRoom items by their topic string. A chatbot row is found the same way
        // with its topic "901".
        return row(rows, o -> o instanceof TTTalkContent.ChatRoom && topic.equals(((TTTalkContent.ChatRoom) o).topic));
    }

    private static ListView roomRows(TTTalkMainActivity main) {
        // The ListView inside the chat list fragment's own view.
        return chatList(main).getView().findViewById(R.id.list_view);
    }

    /** Opens a room from the chat list as the user does (a tap on its row). */
    private ChattActivity openRoom(TTTalkMainActivity main, String topic) throws Exception {
        // Fetched once. The same ListView is laid out again on every poll of waitFor, so the row
        // reflects the latest adapter state.
        ListView rows = roomRows(main);
        waitFor("room " + topic + " listed", () -> roomRow(rows, topic) != null);
        View row = roomRow(rows, topic);
        // A real item click with the row's adapter position, so the fragment's click listener
        // decides which screen to start.
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        // The click only records an intent to start a screen; building ChattActivity from it here
        // is what opens the room.
        ChattActivity room = show(ChattActivity.class, shadowOf(main).getNextStartedActivity());
        // draftLoaded is set before the load is shown; LoadChattTask.onPostExecute gives the member drawer its adapter
        // in the same step that replaces the shown messages.
        waitFor("room loaded", () -> room.isActiveState() && ((ListView) room.findViewById(R.id.drawer_list)).getAdapter() != null);
        return room;
    }

    private static View bubble(ChattActivity room, String text) {
        // Searches the rows that are laid out, matching a message's text exactly.
        return row(room.findViewById(R.id.list_view), o -> o instanceof TTTalkContent.ChatMessage
                && text.equals(((TTTalkContent.ChatMessage) o).getText()));
    }

    private static TTTalkContent.ChatMessage shown(ChattActivity room, java.util.function.Predicate<TTTalkContent.ChatMessage> which) {
        // Reads the room's message list, not its views, so a message is found even when its row
        // lies outside the 4000-pixel layout. The first match in list order wins.
        for (TTTalkContent.ChatMessage m : room.messages) if (which.test(m)) return m;
        return null;
    }

    private static TTTalkContent.ChatFileMessage shownFile(ChattActivity room, String fileName) {
        // The predicate checks for ChatFileMessage first, so the cast always holds, and a null
        // result passes through it unchanged.
        return (TTTalkContent.ChatFileMessage) shown(room, m -> m instanceof TTTalkContent.ChatFileMessage
                && fileName.equals(((TTTalkContent.ChatFileMessage) m).fileName));
    }

    private static TTTalkContent.ChatMessage shownText(ChattActivity room, String text) {
        return shown(room, m -> text.equals(m.getText()));
    }

    private static void send(ChattActivity room, String text) {
        ((EditText) room.findViewById(R.id.edit_chatt_input)).setText(text);
        room.findViewById(R.id.btn_chatt_send).performClick();
    }

    /** Taps the item of the open action menu (popup) that shows the text. */
    private static void pickMenuItem(String text) {
        // The action menu is a PopupWindow, taken as the latest one Robolectric recorded for the
        // application.
        PopupWindow popup = shadowOf(AppSession.app()).getLatestPopupWindow();
        ListView items = popup.getContentView().findViewById(R.id.list_view);
        // Lays the popup's list out so its child rows exist before the scan. The result is used
        // only to add "(empty menu)" to the failure message when no row was built.
        View item = row(items, o -> true);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView label = items.getChildAt(i).findViewById(R.id.menu_item_text);
            // Matches on the label the row displays, so callers pass the same string resource the
            // app uses for that label.
            if (text.contentEquals(label.getText())) {
                items.performItemClick(items.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + text + (item != null ? "" : " (empty menu)"));
    }

    /** The room's attach panel, opened with the attach button. */
    private static PanelGridMenu attachPanel(ChattActivity room) {
        ViewGroup panel = room.findViewById(R.id.layout_panel);
        // Taps the attach button only while the panel is hidden or still empty. A panel that is
        // already open and filled is reused as it stands.
        if (panel.getVisibility() != View.VISIBLE || panel.getChildCount() == 0) room.findViewById(R.id.btn_attachement).performClick();
        // The panel's first child is the grid menu; J19 adds an item to it before tapping that
        // item.
        return (PanelGridMenu) panel.getChildAt(0);
    }

    /** Taps an item of the room's attach panel. */
    private static void attach(ChattActivity room, int slot) {
        PanelGridMenu menu = attachPanel(room);
        // Slots 0 to 4 map to the five item buttons in order. For example, attach(room, 4) taps
        // item_button_05, the item J19 adds. A slot of 5 or more throws
        // ArrayIndexOutOfBoundsException.
        int[] buttons = {R.id.item_button_01, R.id.item_button_02, R.id.item_button_03, R.id.item_button_04, R.id.item_button_05};
        menu.findViewById(buttons[slot]).performClick();
        // Three rounds of idling before returning, so callers check toasts and started activities
        // only after the tap's follow-up work has run.
        AppSession.idle();
        AppSession.idle();
        AppSession.idle();
    }

    /** A file of the device picked through FilePickerActivity (the system document picker answers). */
    private void pickFile(ChattActivity room, File file) {
        // The room must have started FilePickerActivity for a result. Taking the next started
        // intent consumes it, so each attach is followed by at most one pickFile.
        Intent pickerIntent = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), pickerIntent.getComponent().getClassName());
        FilePickerActivity picker = show(FilePickerActivity.class, pickerIntent);
        Intent document = shadowOf(picker).getNextStartedActivityForResult().intent;
        // Answers the picker's own request for a document with RESULT_OK and a file Uri, the way
        // the system document picker would.
        shadowOf(picker).receiveResult(document, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Only after that does the picker hold a result code and intent. Those are forwarded as
        // the room's activity result, which is the point where the room starts sending the file.
        shadowOf(room).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static File deviceFile(String name, String text) throws Exception {
        // Created in the app's external files directory, overwriting any file of that name.
        File file = new File(AppSession.app().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // UTF-8 bytes. Empty text gives a zero-byte file, which J14 writes first and expects
            // to end in send state 5.
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    // ------------------------------------------------------------------ jobs

    /** J10: the chat tab lists the user's rooms from the server and shows a message arriving live. */
    @Test
    public void chatListShowsTheRoomsAndAMessageArriving() throws Exception {
        // Every test logs in from scratch, since reset ends the previous session.
        TTTalkMainActivity main = logIn("alice", "alice1234");
        ListView rows = roomRows(main);
        // Both rooms come from the server's list for this user, and both must be laid out before
        // the peer speaks.
        waitFor("rooms listed", () -> roomRow(rows, "/chat/R2") != null && roomRow(rows, "/chat/R3") != null);

        // No subscriptions: this peer only publishes into the room.
        peer = new Peer("bob@example.com");
        peer.say("/chat/R2", 1, "m-j10", "lunch at noon?");
        // Waits on the row's last-message text, which the list updates from the live message
        // without a refresh.
        waitFor("row updated", () -> "lunch at noon?".contentEquals(((TextView) roomRow(rows, "/chat/R2").findViewById(R.id.message_text)).getText()));
        TextView unread = roomRow(rows, "/chat/R2").findViewById(R.id.unread_count_text);
        assertEquals(View.VISIBLE, unread.getVisibility());
        // A single message arriving while the room is closed shows an unread count of "1".
        assertEquals("1", unread.getText().toString());
    }

    /**
     * J11: the chat tab's title button selects several rooms to leave at once; leaving goes to the
     * server and the rows go. A long press on a room asks to leave just that one (declined here:
     * only R5 and R6 are no other test's rooms, and the server keeps its rooms between tests).
     */
    @Test
    public void longPressOrSelectionLeavesRooms() throws Exception {
        TTTalkMainActivity main = logIn("alice", "alice1234");
        ListView rows = roomRows(main);
        // Only R5 and R6 are removed, since the server keeps its state for the later tests.
        waitFor("rooms listed", () -> roomRow(rows, "/chat/R5") != null && roomRow(rows, "/chat/R6") != null);
        ((ViewGroup) main.findViewById(R.id.layout_tab_bar)).getChildAt(1).performClick();
        View select = main.findViewById(R.id.layout_title).findViewById(R.id.title_sub_right_button);
        assertEquals(View.VISIBLE, select.getVisibility());
        // outside the selection mode no row shows a check box, the chatbot's (which bindCheckState skips) included
        View bot = row(rows, o -> o instanceof TTTalkContent.ChatRoom && ((TTTalkContent.ChatRoom) o).type == 60);
        assertEquals(View.GONE, bot.findViewById(R.id.chatt_room_item_chk_layout).getVisibility());
        // Enters selection mode, where a row click toggles the room's selection instead of opening
        // it.
        select.performClick();
        for (String topic : new String[]{"/chat/R5", "/chat/R6"}) {
            View picked = roomRow(rows, topic);
            rows.performItemClick(picked, rows.getPositionForView(picked), 0);
        }
        // Deletes the selected rooms; the first dialog button confirms the leave.
        chatList(main).getView().findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
        waitFor("rows gone", () -> roomRow(rows, "/chat/R5") == null && roomRow(rows, "/chat/R6") == null);
        View row = roomRow(rows, "/chat/R2");
        // The long-press listener is called directly with the row and its position.
        rows.getOnItemLongClickListener().onItemLongClick(rows, row, rows.getPositionForView(row), 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Declining must leave R2 in place, as the refresh below checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button2).performClick(); // stays
        // the list as the server has it now (pull to refresh) no longer holds the rooms
        chatList(main).refreshListener.onRefresh();
        // Waits for the refresh indicator to stop, meaning the list has been reloaded from the
        // server.
        waitFor("list refreshed", () -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) chatList(main).getView().findViewById(R.id.refresh_layout)).isRefreshing());
        assertNull(roomRow(rows, "/chat/R5"));
        assertNull(roomRow(rows, "/chat/R6"));
        assertNotNull(roomRow(rows, "/chat/R2"));
    }

    /**
     * J12: the new-chat button picks a member; the first message creates the 1:1 room on the
     * server, tells the member about it on her own topic and goes out on the new room.
     */
    @Test
    public void newChatCreatesItsRoomOnTheFirstMessage() throws Exception {
        TTTalkMainActivity main = logIn("alice", "alice1234");
        // The member's own topic receives the room announcement. The /chat/# wildcard covers every
        // topic under /chat/, which catches the first message even though the new room's id is not
        // known yet.
        peer = new Peer("carol@example.com", "/user/carol@example.com", "/chat/#");
        chatList(main).getView().findViewById(R.id.new_chat_button).performClick();
        MemberPickerFragment picker = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MemberPickerFragment) picker = (MemberPickerFragment) f;
        }
        assertNotNull(picker);
        ListView people = picker.getView().findViewById(R.id.list_member);
        // People rows are backed by Cursor items, so this waits until the member query has
        // produced at least one laid-out row.
        waitFor("people listed", () -> row(people, o -> o instanceof android.database.Cursor) != null);
        View carol = null;
        // Rows are matched on the displayed name, because the Cursor item carries no field the
        // test reads.
        for (int i = 0; i < people.getChildCount(); i++) {
            TextView name = people.getChildAt(i).findViewById(R.id.user_name_text);
            if (name != null && "Carol Park".contentEquals(name.getText())) carol = people.getChildAt(i);
        }
        assertNotNull(carol);
        people.performItemClick(carol, people.getPositionForView(carol), 0);
        // Confirms the pick from the picker's title bar; this starts the room screen.
        picker.getView().findViewById(R.id.title_right_button).performClick();

        ChattActivity room = show(ChattActivity.class, shadowOf(main).getNextStartedActivity());
        // Before the first message the room has no topic; sending is what creates it on the
        // server.
        assertNull(room.getTopic());
        send(room, "nice to meet you");
        waitFor("room created", () -> room.getTopic() != null);

        Received info = peer.next(AdmissionMessage.class, "/user/carol@example.com");
        // The room id sits in the announcement's JSON contents under chatRoomInfo.chattRoomId. The
        // room's topic must be "/chat/" followed by that id.
        String roomId = new JSONObject(((AdmissionMessage) info.payload).getContents()).getJSONObject("chatRoomInfo").getString("chattRoomId");
        assertEquals("/chat/" + roomId, room.getTopic());
        // Any topic matches here, then the next line checks that the message went out on the new
        // room's topic.
        Received text = peer.next(payload.ChatMessage.class);
        assertEquals(room.getTopic(), text.topic);
        assertEquals("nice to meet you", ((payload.ChatMessage) text.payload).getContents());
    }

    /** J13: a text goes to the other member over the broker, and his reply shows in the room. */
    @Test
    public void textCrossesTheBrokerBothWays() throws Exception {
        TTTalkMainActivity main = logIn("alice", "alice1234");
        peer = new Peer("bob@example.com", "/chat/R2");
        ChattActivity room = openRoom(main, "/chat/R2");
        send(room, "hi bob");
        // What the peer received is checked before the bubble's state, so the publish is verified
        // independently of the app's own view.
        payload.ChatMessage sent = (payload.ChatMessage) peer.next(payload.ChatMessage.class).payload;
        assertEquals("hi bob", sent.getContents());
        // The room marks the message with sendState 1 once it has gone out.
        waitFor("sent", () -> shownText(room, "hi bob").sendState == 1);

        peer.say("/chat/R2", 1, "m-j13", "hi alice");
        waitFor("reply shown", () -> bubble(room, "hi alice") != null);
        // An incoming bubble uses the l_ view ids; own messages use the r_ ids, as J15 and J16
        // show.
        assertEquals("hi alice", ((TextView) bubble(room, "hi alice").findViewById(R.id.l_message_text)).getText().toString());
    }

    /**
     * J14: a file picked through FilePickerActivity is uploaded and published; one whose upload
     * failed is resent from its bubble by uploading it again (with progress), then published with
     * its address.
     */
    @Test
    public void pickedFileIsUploadedAndAFailedOneResent() throws Exception {
        TTTalkMainActivity main = logIn("alice", "alice1234");
        peer = new Peer("bob@example.com", "/chat/R2");
        ChattActivity room = openRoom(main, "/chat/R2");
        // Zero bytes, so that the first upload ends in a failure.
        File file = deviceFile("minutes.txt", "");
        // Slot 3 of the attach panel opens the file picker.
        attach(room, 3);
        pickFile(room, file);
        waitFor("upload failed", () -> shownFile(room, "minutes.txt") != null && shownFile(room, "minutes.txt").sendState == 5);
        // The failure button belongs to the row of that exact message object, not to any row with
        // the same file name.
        View failed = row(room.findViewById(R.id.list_view), o -> o == shownFile(room, "minutes.txt")).findViewById(R.id.chatt_btn_fail_send);
        assertEquals(View.VISIBLE, failed.getVisibility());

        // Rewritten under the same name before the resend, so the second upload carries these
        // bytes.
        deviceFile("minutes.txt", "minutes of the meeting");
        failed.performClick();
        // The first dialog button confirms the resend.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
        payload.ChatMessage sent = (payload.ChatMessage) peer.next(payload.ChatMessage.class).payload;
        // Code 4 is the content type the peer receives for a file message.
        assertEquals(payload.ChatMessage.ContentsType.fromCode((byte) 4), sent.getContentsType());
        JSONObject contents = new JSONObject(sent.getContents());
        assertEquals("minutes.txt", contents.getString("fileName"));
        // Downloads from the url in the message's JSON contents. Reading back the rewritten text
        // proves that the resend uploaded the file again instead of reusing the failed attempt.
        try (java.io.InputStream in = new java.net.URL(contents.getString("url")).openStream()) {
            assertEquals("minutes of the meeting", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        waitFor("sent", () -> shownFile(room, "minutes.txt").sendState == 1);
        // Progress reads 100 once the resent upload is done.
        assertEquals(100, shownFile(room, "minutes.txt").getUploadProgress());
    }

    /**
     * J15: a file another member sent is downloaded from its bubble, and a video not downloaded
     * plays from the server; an own message shows how many have read it (a member entering the
     * room), and a tap lists them; an own long message shows as its preview.
     */
    @Test
    public void mediaBubblesOpenAndReadCountListsTheReaders() throws Exception {
        TTTalkMainActivity main = logIn("alice", "alice1234");
        peer = new Peer("bob@example.com", "/chat/R2");
        ChattActivity room = openRoom(main, "/chat/R2");
        // The server base comes from the mthink.server.url system property.
        String url = System.getProperty("mthink.server.url") + "/files/f15/report.pdf";
        peer.say("/chat/R2", 4, "m-j15", new JSONObject().put("url", url).put("fileName", "report.pdf").put("fileSize", 2048).toString());
        waitFor("file shown", () -> shownFile(room, "report.pdf") != null);
        View file = row(room.findViewById(R.id.list_view), o -> o == shownFile(room, "report.pdf"));
        assertEquals("report.pdf", ((TextView) file.findViewById(R.id.l_file_name_text)).getText().toString());
        file.findViewById(R.id.l_file_layout).performClick();
        // The first dialog button confirms the download, which goes to the system DownloadManager.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
        DownloadManager downloads = (DownloadManager) room.getSystemService(Context.DOWNLOAD_SERVICE);
        // Request 0 is the first request the shadow recorded in this test, and it must point at
        // the file's url.
        assertEquals(Uri.parse(url), shadowOf(shadowOf(downloads).getRequest(0)).getUri());

        String video = System.getProperty("mthink.server.url") + "/files/v15/clip.mp4";
        // Code 3 with a url and no size, a video message the app has not downloaded.
        peer.say("/chat/R2", 3, "m-j15v", new JSONObject().put("url", video).put("fileName", "clip.mp4").toString());
        waitFor("video shown", () -> shown(room, m -> m instanceof TTTalkContent.ChatVideoMessage) != null);
        row(room.findViewById(R.id.list_view), o -> o instanceof TTTalkContent.ChatVideoMessage).findViewById(R.id.l_chatt_photo_image).performClick();
        // Tapping the thumbnail starts an activity whose data is the server url itself, so the
        // video plays without a download.
        assertEquals(Uri.parse(video), shadowOf(room).getNextStartedActivity().getData());

        send(room, "did you read this?");
        waitFor("sent", () -> shownText(room, "did you read this?") != null && shownText(room, "did you read this?").sendState == 1);
        // A read receipt from the peer's device, whose sender id is the hashCode of its user id.
        // That makes it one reader of the own message.
        peer.publish("/chat/R2", new ReadMessage("bob-device", "bob@example.com".hashCode(), "r-bob-1", System.currentTimeMillis()));
        waitFor("read", () -> "1".contentEquals(((TextView) bubble(room, "did you read this?").findViewById(R.id.r_read_count_text)).getText()));
        bubble(room, "did you read this?").findViewById(R.id.r_read_count_text).performClick();
        // The read count starts the reader list for a result; it is built by hand like every other
        // screen.
        MemberPopActivity readers = show(MemberPopActivity.class, shadowOf(room).getNextStartedActivityForResult().intent);
        ListView list = readers.findViewById(R.id.list_member);
        waitFor("readers listed", () -> row(list, o -> o instanceof TTTalkContent.UserInfo
                && "bob@example.com".equals(((TTTalkContent.UserInfo) o).userId)) != null);

        Thread.sleep(150); // the room refuses a send within 150 ms of the last one
        // "minutes " repeated 150 times is 1200 characters. The room sends text this long as a
        // file message and shows it as a preview.
        send(room, "minutes ".repeat(150));
        waitFor("long text sent", () -> shown(room, m -> m instanceof TTTalkContent.ChatFileMessage && m.sendState == 1) != null);
        View longText = row(room.findViewById(R.id.list_view), o -> o instanceof TTTalkContent.ChatFileMessage && ((TTTalkContent.ChatFileMessage) o).isMine);
        // The own bubble's file-name field shows the "view all" string instead of a name.
        assertEquals(room.getString(R.string.chatt_preview_view_all), ((TextView) longText.findViewById(R.id.r_file_name_text)).getText().toString());
    }

    /** J16: the long-press menu of an own message copies it, reports it and deletes it. */
    @Test
    public void messageMenuCopiesReportsAndDeletes() throws Exception {
        TTTalkMainActivity main = logIn("alice", "alice1234");
        ChattActivity room = openRoom(main, "/chat/R2");
        send(room, "see you at six");
        // The menu is opened only after the message is sent, since the report and delete steps
        // below use the sent message.
        waitFor("sent", () -> shownText(room, "see you at six") != null && shownText(room, "see you at six").sendState == 1);
        View text = bubble(room, "see you at six").findViewById(R.id.r_message_text);

        // Each of the three steps opens the menu again with a long press, because picking an item
        // closes it.
        text.performLongClick();
        pickMenuItem(room.getString(R.string.action_copy));
        ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("see you at six", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        text.performLongClick();
        pickMenuItem(room.getString(R.string.action_report_chat));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
        // Waits for the success toast, which appears after the report has gone through.
        waitFor("reported", () -> room.getString(R.string.app_report_info_success).equals(ShadowToast.getTextOfLatestToast()));

        String messageId = shownText(room, "see you at six").messageId;
        // The message is in the local store before the delete, so the check after it shows the
        // delete removed it from there.
        assertNotNull(TTTalkContent.ContentStore.getInstance().getMessage("/chat/R2", messageId));
        text.performLongClick();
        pickMenuItem(room.getString(R.string.action_delete));
        assertNull(shownText(room, "see you at six"));
        // The delete takes effect at once, both in the room's list and in the store, without any
        // waiting.
        assertNull(TTTalkContent.ContentStore.getInstance().getMessage("/chat/R2", messageId));
    }

    /**
     * J17: older history comes from the server's chat backup, above (and without repeating) the
     * stored messages; search in the room finds it.
     */
    @Test
    public void olderHistoryLoadsAndSearchFindsIt() throws Exception {
        TTTalkMainActivity main = logIn("alice", "alice1234");
        peer = new Peer("bob@example.com");
        ListView rows = roomRows(main);
        waitFor("room listed", () -> roomRow(rows, "/chat/R3") != null);
        // Both messages arrive before the room is opened, so they are already in the local store
        // when it loads.
        peer.say("/chat/R3", 1, "m-j17a", "is the room booked?");
        peer.say("/chat/R3", 1, "m-j17b", "see you at the kickoff");
        // The row shows the later of the two, which means both were stored.
        waitFor("stored", () -> "see you at the kickoff".contentEquals(((TextView) roomRow(rows, "/chat/R3").findViewById(R.id.message_text)).getText()));

        ChattActivity room = openRoom(main, "/chat/R3");
        // This text comes only from the server's chat backup, loaded once the room is open.
        waitFor("older history", () -> shownText(room, "Kickoff notes are in the shared folder") != null);
        // Backup history is placed above the stored messages.
        assertTrue(room.messages.indexOf(shownText(room, "Kickoff notes are in the shared folder"))
                < room.messages.indexOf(shownText(room, "is the room booked?")));
        // Exactly one copy: the backup's copy of a stored message is not shown a second time.
        assertEquals(1, room.messages.stream().filter(m -> "is the room booked?".equals(m.getText())).count());

        room.findViewById(R.id.title_search_button).performClick();
        EditText search = room.findViewById(R.id.edit_text_search);
        search.setText("notes");
        // Runs the search from the keyboard action, as pressing search would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Right after the search, prev is off and next is on. One tap on next swaps the two, as
        // the following asserts check.
        assertFalse(room.findViewById(R.id.title_prev_button).isEnabled());
        assertTrue(room.findViewById(R.id.title_next_button).isEnabled());
        room.findViewById(R.id.title_next_button).performClick();
        assertTrue(room.findViewById(R.id.title_prev_button).isEnabled());
        assertFalse(room.findViewById(R.id.title_next_button).isEnabled());
    }

    /**
     * J18: ending a counselling chat saves it to a counselling log of the picked kind, then leaves
     * the room (the others hear of it) and closes the screen.
     */
    @Test
    public void endingACounsellingSavesTheLogAndLeaves() throws Exception {
        TTTalkMainActivity main = logIn("alice", "alice1234");
        peer = new Peer("dave@example.com", "/chat/R4");
        ChattActivity room = openRoom(main, "/chat/R4");
        // Waits for R4's history to load before using the title button.
        waitFor("history", () -> shownText(room, "Can we talk about my course plan?") != null);
        TextView end = room.findViewById(R.id.title_counselling_button);
        assertEquals(View.VISIBLE, end.getVisibility());
        end.performClick();
        // The second dialog button leads on to the popup of log kinds.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button2).performClick();
        waitFor("kinds", () -> shadowOf(AppSession.app()).getLatestPopupWindow() != null);
        // Picking a kind saves the log; the room then leaves and closes itself.
        pickMenuItem("Career");
        waitFor("closed", room::isFinishing);
        LeaveMessage left = (LeaveMessage) peer.next(LeaveMessage.class).payload;
        // The leave notice carries the hashCode of the logged-in user's id as its sender.
        assertEquals("alice@example.com".hashCode(), left.getSenderId());
        ListView rows = roomRows(main);
        // Only a reload from the server proves the room was left on the server side, not just
        // removed from the screen.
        chatList(main).refreshListener.onRefresh();
        waitFor("list refreshed", () -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) chatList(main).getView().findViewById(R.id.refresh_layout)).isRefreshing());
        assertNull(roomRow(rows, "/chat/R4"));
    }

    /** J19: a video call is published to the room and the call app is started with the room's link. */
    @Test
    public void videoCallIsPublishedAndTheCallAppStarted() throws Exception {
        // A package with a main launcher activity is installed in the shadow package manager, so
        // the app can resolve the call app's launch intent.
        android.content.pm.PackageInfo app = new android.content.pm.PackageInfo();
        app.packageName = "air.thingthing";
        shadowOf(AppSession.app().getPackageManager()).installPackage(app);
        ComponentName entry = new ComponentName("air.thingthing", "air.thingthing.AppEntry");
        shadowOf(AppSession.app().getPackageManager()).addActivityIfNotPresent(entry);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(AppSession.app().getPackageManager()).addIntentFilterForActivity(entry, launcher);

        TTTalkMainActivity main = logIn("alice", "alice1234");
        peer = new Peer("bob@example.com", "/chat/R2");
        ChattActivity room = openRoom(main, "/chat/R2");
        // this flavour's attach panel has no video-call item; a tenant menu that has one (item 15)
        attachPanel(room).addItem(15, 0, "video call");
        // Slot 4 taps the item added above.
        attach(room, 4);

        AdmissionMessage call = (AdmissionMessage) peer.next(AdmissionMessage.class).payload;
        JSONObject content = new JSONObject(call.getContents());
        // The call announcement's JSON must carry the expected schema prefix.
        assertTrue(content.getString("teleFaceSchema").startsWith("info://thingthing?"));
        waitFor("call app started", () -> {
            // Peeks without consuming, so the intent is still there for the data check below.
            Intent next = shadowOf(room).peekNextStartedActivity();
            return next != null && entry.equals(next.getComponent());
        });
        // The link in the started intent contains the room id between pipe characters.
        assertTrue(shadowOf(room).getNextStartedActivity().getData().toString().contains("|R2|"));
    }

    /** J20: a chatbot of the list opens its room with the bot menus (sub menu, message, back). */
    @Test
    public void chatbotRoomShowsItsMenus() throws Exception {
        TTTalkMainActivity main = logIn("alice", "alice1234");
        ListView rows = roomRows(main);
        // A chatbot is listed like a room, under topic "901".
        waitFor("chatbot listed", () -> roomRow(rows, "901") != null);
        View bot = roomRow(rows, "901");
        assertEquals("Campus Bot", ((TextView) bot.findViewById(R.id.room_name_text)).getText().toString());
        rows.performItemClick(bot, rows.getPositionForView(bot), 0);
        // The row click starts the bot screen, not the chat room screen.
        ChattbotActivity room = show(ChattbotActivity.class, shadowOf(main).getNextStartedActivity());

        // Opens the bot's bottom-sheet menu; idling once lets the list fill before it is read.
        room.findViewById(R.id.title_right_button).performClick();
        AppSession.idle();
        ListView menus = room.findViewById(R.id.chatt_bot_bottomsheet_list);
        // Opening the first top-level menu replaces the list with its three sub-menu items.
        menuRow(menus, "\uacf5\uc9c0").performClick();
        assertEquals(Arrays.asList("\uc870\ud68c", "\uc0ac\uc6a9\ubc95", "\uc774\uc804"), menuNames(menus));
        menuRow(menus, "\uc870\ud68c").performClick();
        // A leaf item shows its message as a toast.
        assertEquals("\ucd5c\uadfc \uacf5\uc9c0 \uc870\ud68c", ShadowToast.getTextOfLatestToast());
        menuRow(menus, "\uc774\uc804").performClick();
        // The third sub-menu item restores the three top-level names.
        assertEquals(Arrays.asList("\uacf5\uc9c0", "\ucc44\ub110", "\ud53c\ub4dc"), menuNames(menus));
    }

    private static View menuRow(ListView menus, String name) {
        // Matches on the bot menu item's name, not on its view text.
        View row = row(menus, o -> o instanceof TTTalkContent.BotMenuItem && name.equals(((TTTalkContent.BotMenuItem) o).menuName));
        // The name serves as the assertion message, so a failure says which menu was missing.
        assertNotNull(name, row);
        return row;
    }

    private static ArrayList<String> menuNames(ListView menus) {
        ArrayList<String> names = new ArrayList<>();
        // Reads the adapter directly, not laid-out rows, so every item counts whether or not it
        // fits the layout. Items that are not bot menu items are left out.
        for (int i = 0; i < menus.getAdapter().getCount(); i++) {
            Object o = menus.getAdapter().getItem(i);
            if (o instanceof TTTalkContent.BotMenuItem) names.add(((TTTalkContent.BotMenuItem) o).menuName);
        }
        return names;
    }

    // ------------------------------------------------------------------ rules

    /**
     * Attachment policy of the tenant (its name list): "FILE_VIDEO" keeps photos only, "ALL" no
     * attachment at all.
     */
    @Test
    public void tenantPolicyLimitsAttachments() throws Exception {
        TTTalkMainActivity main = logIn("alice", "alice1234");
        ChattActivity room = openRoom(main, "/chat/R2");
        // Granted first, so slot 0 gets past the permission check and reaches the chooser.
        shadowOf(AppSession.app()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        // Swapped in after the room is already open. The room reads the policy at tap time, so no
        // new screen is needed.
        TTTalkApplication.appSettings = tenantWithNames("FILE_VIDEO");
        attach(room, 3);
        assertEquals(room.getString(R.string.error_attachment_not_service), ShadowToast.getTextOfLatestToast());
        // A refused attachment starts nothing.
        assertNull(shadowOf(room).getNextStartedActivity());
        attach(room, 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(room).getNextStartedActivity().getAction());

        // Clears the previous toast, so the next assertion can only pass on a new one.
        ShadowToast.reset();
        // With "ALL" even the photo item that worked above is refused.
        TTTalkApplication.appSettings = tenantWithNames("ALL");
        attach(room, 0);
        assertEquals(room.getString(R.string.error_attachment_not_service), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(room).getNextStartedActivity());
    }

    private static DatabankSettings tenantWithNames(String... names) {
        // Overrides only the name list. Each call returns a new list holding exactly the given
        // names.
        return new DatabankSettings() {
            @Override
            public ArrayList<String> getNameList() {
                return new ArrayList<>(Arrays.asList(names));
            }
        };
    }
}
