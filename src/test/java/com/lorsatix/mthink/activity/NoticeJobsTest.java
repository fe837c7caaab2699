/*
 * Robolectric tests that drive the notification tab, incoming pushes, the notice board and the
 * notice detail through real views and services. Each test gets a fresh AppSession from start and
 * reset, logs in, then builds activities with ActivityController and acts on their views. Loading
 * finishes later, so checks go through waitFor, which re-tests a condition until it holds. The
 * static helpers find rows, pop-up menu items, dialogs and fragments, and the push helpers hand
 * FCM intents to FCMService and read back what the shadow NotificationManager has posted.
 */
package com.lorsatix.mthink.activity;

import static com.lorsatix.mthink.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsatix.mthink.AppSession;
import com.lorsatix.mthink.hywu.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.http.ServerApis;
import app.settings2.FeatureConfig;

/** J45 notification list, J46 pushes, J47 notice board, J48 notice detail. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {
    @Before
    public void start() throws Exception {
        // Runs before every test, so each test begins from the same session state.
        AppSession.start();
    }

    @After
    public void reset() {
        // Resets after every test so that logins, prefs and posted notifications do not leak into
        // the next test.
        AppSession.reset();
    }

    // ---- steps shared with the other job tests of this area

    /** Logs in from the splash's login dialog; returns the intent of the screen it starts. */
    static Intent logIn(String user) throws Exception {
        // The password is the user name with "1234" appended, so logIn("alice") signs in with
        // "alice1234".
        return AppSession.logIn(user, user + "1234");
    }

    /** The texts of a view id in the list's rows, top to bottom. */
    static List<String> texts(RecyclerView list, int id) {
        // Only rows that are laid out at the moment are read, so rows scrolled out of view are not
        // included.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // Rows without a view of that id, such as the search header of the notice list, add no
            // entry, so the list size counts only matching rows.
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The row whose text of that id contains the given text. */
    static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            // The first row whose text contains the substring wins, so the search text has to be
            // specific enough to pick one row.
            if (view != null && view.getText().toString().contains(text)) return list.getChildAt(i);
        }
        // The failure message lists every row text that was seen, which shows what the list held
        // at that moment.
        throw new AssertionError("no row with " + text + " in " + texts(list, id));
    }

    /** Picks an item of the pop-up menu the app shows last (ActionMenu). */
    static void pickMenuItem(int titleRes) {
        // Takes the pop-up window the app opened most recently, so the menu has to be opened just
        // before this call.
        PopupWindow popup = shadowOf(AppSession.app()).getLatestPopupWindow();
        ListView items = popup.getContentView().findViewById(R.id.list_view);
        String title = AppSession.app().getString(titleRes);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Passing null as convertView makes the adapter build a fresh view for each item, so
            // the item's texts can be read without the list laying it out.
            View item = items.getAdapter().getView(i, null, items);
            List<String> shown = new ArrayList<>();
            AppSession.texts(item, shown);
            // An item matches if either its toString or the joined texts of its child views
            // contain the title, so the check works whichever way the adapter shows the title.
            if (item.toString().contains(title) || String.join("", shown).contains(title)) {
                // The click uses the item's position as both position and id, which lets the
                // list's item click listener act as if a user tapped that row.
                items.performItemClick(item, i, i);
                // Runs pending main-thread work so that the menu action has taken effect before
                // the caller continues.
                AppSession.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Answers the app's last dialog with its first (positive) button. */
    static void confirm() {
        // Clicks the positive button of the newest dialog, so the dialog must already be showing
        // when this is called.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
        AppSession.idle();
    }

    /**
     * Returns the first fragment of the given class that the support fragment manager holds, and
     * fails the test if there is none.
     */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Opens the notice board of a category and waits for its first page. */
    static NoticeActivity openNotices(String category) throws InterruptedException {
        return openBoard(category).get();
    }

    static ActivityController<NoticeActivity> openBoard(String category) throws InterruptedException {
        Intent intent = new Intent(AppSession.app(), NoticeActivity.class);
        intent.putExtra("tttalk_fragment_notice_category", category);
        // setup() takes the activity through create, start and resume, so the board requests its
        // first page straight away.
        ActivityController<NoticeActivity> board = Robolectric.buildActivity(NoticeActivity.class, intent).setup();
        // the full-screen loading view leaves container_status when the page arrives
        waitFor("notice page", () -> ((android.view.ViewGroup) board.get().findViewById(R.id.container_status)).getChildCount() == 0);
        return board;
    }

    // ---- jobs

    @Test
    public void alertTabListsTheAlarmsAndATapOpensTheNotice() throws Exception {
        // logIn returns the intent the login screen started, and that intent is used here to build
        // the main screen.
        ActivityController<TTTalkMainActivity> main = Robolectric.buildActivity(TTTalkMainActivity.class, logIn("alice")).setup();
        // indexOfOrder converts a tab's order into its position in the tab bar, so the test opens
        // the tab by order rather than by a fixed index.
        main.get().setCurrentTab(FeatureConfig.getInstance().indexOfOrder(2));
        RecyclerView list = fragment(main.get(), NotificationFragment.class).getView().findViewById(R.id.list_view);
        // Waits for all three alarm rows of alice's data to be laid out before any row is read.
        waitFor("alarm rows", () -> list.getChildCount() == 3);
        assertTrue(texts(list, R.id.notification_text).get(1).contains("The final exam schedule is posted."));

        row(list, R.id.notification_text, "final exam").performClick();
        Intent next = AppSession.awaitStartedActivity();
        assertEquals(NoticeDetailActivity.class.getName(), next.getComponent().getClassName());
        // The tapped alarm hands its notice id to the detail screen through the extra
        // "tttalk_fragment_notice_id".
        assertEquals("N2", next.getStringExtra("tttalk_fragment_notice_id"));

        // A long click opens the row's action pop-up, and pickMenuItem then picks its delete
        // entry.
        row(list, R.id.notification_text, "Which day").performLongClick();
        pickMenuItem(R.string.action_delete);
        waitFor("row deleted", () -> list.getChildCount() == 2);
    }

    @Test
    public void noticeBoardSearchesDeletesSelectedReadsAllAndDeletesAll() throws Exception {
        // The returned intent is not needed here, because the board is opened on its own.
        logIn("carol");
        NoticeActivity board = openNotices("G000");
        RecyclerView list = board.findViewById(R.id.recycler_view);
        assertEquals("[Campus festival, Library hours, Registration period]", texts(list, R.id.notice_title_text).toString());

        // The search field and its clear button are part of the list's header row, so they are
        // looked up inside the RecyclerView.
        EditText search = list.findViewById(R.id.edit_text_search);
        search.setText("library");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("search", () -> texts(list, R.id.notice_title_text).size() == 1);
        // The clear button empties the search, and the full three-row list comes back.
        list.findViewById(R.id.btn_delete_memeber).performClick();
        waitFor("search cleared", () -> texts(list, R.id.notice_title_text).size() == 3);

        // Ticking the row's check layout marks it for the bottom delete button, which asks for
        // confirmation first.
        row(list, R.id.notice_title_text, "Campus festival").findViewById(R.id.notice_item_chk_layout).performClick();
        board.findViewById(R.id.btn_delete).performClick();
        confirm();
        waitFor("selected deleted", () -> texts(list, R.id.notice_title_text).size() == 2);

        board.findViewById(R.id.title_right_button).performClick();
        pickMenuItem(R.string.action_read_all);
        confirm();
        // A row is drawn as selected once it is read, so this waits on isSelected after "read
        // all".
        waitFor("all read", () -> row(list, R.id.notice_title_text, "Registration period").isSelected());

        board.findViewById(R.id.title_right_button).performClick();
        pickMenuItem(R.string.action_delete_all);
        confirm();
        waitFor("all deleted", () -> texts(list, R.id.notice_title_text).isEmpty());

        // A freshly opened board is empty as well, which shows that the deletions came from the
        // server and were not only local to the list.
        assertTrue(texts(openNotices("G000").findViewById(R.id.recycler_view), R.id.notice_title_text).isEmpty());
    }

    @Test
    public void noticeBoardLoadsTheNextPageAtTheEndOfTheList() throws Exception {
        logIn("bob");
        RecyclerView list = openNotices("G002").findViewById(R.id.recycler_view);
        // The first page starts with the newest bulletin.
        assertEquals("Bulletin 21", texts(list, R.id.notice_title_text).get(0));
        waitFor("second page", () -> {
            // Each check scrolls to the last item again, because every page that arrives adds rows
            // at the end. The wait ends once "Bulletin 01" has loaded.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return texts(list, R.id.notice_title_text).contains("Bulletin 01");
        });
    }

    @Test
    public void noticeDetailShowsItsFileAndReadCountAndDeletes() throws Exception {
        logIn("bob");
        RecyclerView list = openNotices("G001").findViewById(R.id.recycler_view);
        row(list, R.id.notice_title_text, "Exam schedule").performClick();
        // The intent that the row click started is used to build the detail screen, so the detail
        // opens with the same extras.
        ActivityController<NoticeDetailActivity> detail = Robolectric.buildActivity(NoticeDetailActivity.class, AppSession.awaitStartedActivity()).setup();
        TextView title = detail.get().findViewById(R.id.notice_title_text);
        // The title arrives with the notice, so the checks wait until it is no longer empty.
        waitFor("notice", () -> title.getText().length() > 0);
        assertEquals("Exam schedule", title.getText().toString());
        assertTrue(((TextView) detail.get().findViewById(R.id.notice_atetime_text)).getText().toString().contains("2024"));
        // The read count is formatted through the string resource with "2", so the check does not
        // depend on the wording of the resource.
        assertEquals(AppSession.app().getString(R.string.feed_deatil_reader_count, "2"),
                ((TextView) detail.get().findViewById(R.id.notice_txt_read_count)).getText().toString());
        assertEquals("exam-schedule.txt", ((TextView) detail.get().findViewById(R.id.file_name_text)).getText().toString());

        // A ticket link of the text opens with a fresh ticket on the server's host, and on no other.
        WebView content = detail.get().findViewById(R.id.content_html);
        // resolveUrl builds the full URL of a server path, which is the only link target that
        // should receive a ticket.
        String sso = ServerApis.resolveUrl("/web/sso");
        // A link to another host is offered first, and it must start nothing, as the assertNull
        // below checks.
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "mthinkslo://http://elsewhere.example/sso");
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "mthinkslo://" + sso);
        // The accepted link opens its URL with a "?ticket=" query appended.
        assertTrue(AppSession.awaitStartedActivity().getDataString().startsWith(sso + "?ticket="));
        // The sleep and the idle give any delayed start from the foreign link time to show up
        // before the check that nothing else was started.
        Thread.sleep(200);
        AppSession.idle();
        assertNull(shadowOf(AppSession.app()).getNextStartedActivity());

        detail.get().findViewById(R.id.title_right_button).performClick();
        pickMenuItem(R.string.action_delete);
        confirm();
        // After a confirmed delete the detail screen finishes itself, and reopening the board
        // shows the notice is gone.
        waitFor("closed", () -> detail.get().isFinishing());
        assertTrue(texts(openNotices("G001").findViewById(R.id.recycler_view), R.id.notice_title_text).isEmpty());
    }

    /**
     * Pushes as the FCM host delivers them: id, push type, contents (the alarm message, as the alarm
     * list has it), the notification's text.
     */
    static final String[][] PUSHES = {
        {"31", "30", "{\"type\": 1, \"idKey\": \"F1001\", \"userId\": \"bob@example.com\", \"userName\": \"Bob Lee\", \"title\": \"CS Department\", \"text\": \"Welcome to the CS Department group!\", \"data\": {\"feedId\": \"F1001\", \"feedType\": 1, \"grpId\": \"G100\"}}", "Welcome to the CS Department group!"},
        {"32", "31", "{\"type\": 3, \"idKey\": \"C1\", \"userId\": \"alice@example.com\", \"userName\": \"Alice Kim\", \"title\": \"\", \"text\": \"Glad to be here.\", \"data\": {\"feedId\": \"F1001\", \"feedCmntId\": \"C1\"}}", "Glad to be here."},
        {"33", "40", "{\"type\": 4, \"idKey\": \"N4\", \"userId\": \"dave@example.com\", \"userName\": \"Dave Choi\", \"title\": \"Campus festival\", \"text\": \"The campus festival starts on the 25th.\", \"data\": {\"notiMsgId\": \"N4\", \"notiTitle\": \"Campus festival\"}}", "The campus festival starts on the 25th."},
        {"34", "50", "{\"type\": 5, \"idKey\": \"P1\", \"userId\": \"bob@example.com\", \"userName\": \"Bob Lee\", \"title\": \"Team dinner\", \"text\": \"Which day suits you?\", \"data\": {\"pollId\": \"P1\", \"pollTitle\": \"Team dinner\"}}", "Which day suits you?"},
        {"35", "63", "{\"type\": 14, \"idKey\": \"G300\", \"userId\": \"bob@example.com\", \"userName\": \"Bob Lee\", \"title\": \"Study group\", \"text\": \"The group was closed.\", \"data\": {\"grpId\": \"G300\"}}", "Study group"},
    };

    /** Hands a push to the app's FCMService as the host does, then lets the notification post. */
    static void push(String id, String type, String contents) {
        // The intent carries the FCM message action and the id, type and contents extras, the same
        // way the push host delivers them.
        Intent message = new Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_MESSAGE);
        message.putExtra("id", id);
        message.putExtra("type", type);
        message.putExtra("contents", contents);
        // create() followed by startCommand delivers the intent to FCMService as though the system
        // had started it.
        Robolectric.buildService(com.lorsatix.mthink.FCMService.class, message).create().startCommand(0, 1);
        // Advances the main looper by three seconds of test time so that delayed work which posts
        // the notification can run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    }

    /** The posted notification whose title or text contains the text, or null. */
    static android.app.Notification posted(String text) {
        android.app.NotificationManager manager = AppSession.app().getSystemService(android.app.NotificationManager.class);
        for (android.app.Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing title or text into "null" instead of throwing, and
            // the first notification that matches is returned.
            if (String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)).contains(text)
                    || String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).contains(text)) return n;
        }
        return null;
    }

    /** Taps a posted notification: its intent goes to NotificationActivity, which routes it. */
    static void tap(android.app.Notification notification) {
        // getSavedIntent gives back the intent wrapped in the PendingIntent, which is then
        // launched in NotificationActivity just as a tap would.
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
    }

    @Test
    public void pushesOfEachKindPostNotificationsThatOpenTheirTargets() throws Exception {
        // The login intent is kept so that the main screen can be built after the pushes.
        Intent mainIntent = logIn("carol");
        android.app.Notification[] notifications = new android.app.Notification[PUSHES.length];
        for (int i = 0; i < PUSHES.length; i++) {
            push(PUSHES[i][0], PUSHES[i][1], PUSHES[i][2]);
            // For the group-closed push the expected text is the group's title, and posted finds
            // it because it also matches on titles.
            notifications[i] = posted(PUSHES[i][3]);
            assertTrue("posted: " + PUSHES[i][3], notifications[i] != null);
        }

        ActivityController<TTTalkMainActivity> main = Robolectric.buildActivity(TTTalkMainActivity.class, mainIntent).setup();
        main.get().setCurrentTab(FeatureConfig.getInstance().indexOfOrder(1));
        // Targets for the first four pushes only. The fifth push, a closed group, opens no screen
        // and is checked on its own below.
        String[] targets = {"FeedDetailActivity", "FeedDetailActivity", "NoticeDetailActivity", "PollDetailActivity"};
        Intent target = null;
        for (int i = 0; i < targets.length; i++) {
            tap(notifications[i]);
            target = AppSession.awaitStartedActivity();
            // The package part is stripped from the class name, so "com.x.FeedDetailActivity"
            // becomes "FeedDetailActivity".
            assertEquals(targets[i], target.getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        // the poll, opened by its id alone, shows its detail
        ActivityController<PollDetailActivity> poll = Robolectric.buildActivity(PollDetailActivity.class, target).setup();
        // The poll detail is loaded from the poll id alone, and it counts as shown once the vote
        // count has text.
        waitFor("poll detail", () -> ((TextView) poll.get().findViewById(R.id.txt_vote_count)).getText().length() > 0);
        // Destroys the poll screen so that it plays no part in the taps that follow.
        poll.pause().stop().destroy();
        tap(notifications[4]);
        // A tap on the group-closed push switches the main screen to its notification tab.
        assertTrue(main.get().isNotificationTabSelected());

        // in the background a tap goes through the main screen, which opens the target
        main.pause().stop();
        // With the main screen stopped, a tap goes to the main screen first instead of to the
        // target.
        tap(notifications[3]);
        Intent forwarded = AppSession.awaitStartedActivity();
        assertEquals(TTTalkMainActivity.class.getName(), forwarded.getComponent().getClassName());
        // Delivering the forwarded intent to the main screen makes it start the poll detail.
        main.newIntent(forwarded);
        assertEquals(PollDetailActivity.class.getName(), AppSession.awaitStartedActivity().getComponent().getClassName());

        // a new push token is registered with the server, then kept
        Robolectric.buildService(com.lorsatix.mthink.FCMService.class,
                new Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_NEW_TOKEN)).create().startCommand(0, 1);
        // The token from FirebaseInstanceId is the value the service is expected to store.
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // Polls until SettingsStore holds the same token, because registering it with the server
        // completes later.
        waitFor("token kept", () -> token.equals(app.settings2.SettingsStore.getInstance(AppSession.app()).getGcmPushId()));
    }

    @Test
    public void noticeOnlyModeOffersSettingsAndTheCustomMenuAndOpensPushedNotices() throws Exception {
        // a tenant whose app is the notice board alone (option 4)
        com.lorsatix.mthink.TTTalkApplication.appSettings = new com.lorsatix.mthink.hywu.settings.DatabankSettings() {
            @Override
            public boolean isOptionAllowed(int optionId) {
                // Allows option 4 in addition to every option the base settings already allow.
                return optionId == 4 || super.isOptionAllowed(optionId);
            }
        };
        logIn("dave");
        // The controller is kept so that the board can be paused and stopped afterwards.
        ActivityController<NoticeActivity> controller = openBoard("G000");
        NoticeActivity board = controller.get();
        // In this mode the board's sub-title buttons open the settings screen on the right and the
        // custom menu web view on the left.
        board.findViewById(R.id.title_sub_right_button).performClick();
        assertEquals(SettingsActivity.class.getName(), AppSession.awaitStartedActivity().getComponent().getClassName());
        board.findViewById(R.id.title_sub_left_button).performClick();
        Intent menu = AppSession.awaitStartedActivity();
        assertEquals(TTTalkWebview.class.getName(), menu.getComponent().getClassName());
        assertEquals("https://portal.campus.example/", menu.getStringExtra("EXTRA_WEBVIEW_URL"));

        // in the background a pushed notice opens the board
        controller.pause().stop();
        // A new push id is used, so this notice is not treated as one already handled.
        push("21", "40", PUSHES[2][2]);
        tap(posted(PUSHES[2][3]));
        // With the board in the background, the tapped notice reopens the board instead of opening
        // the notice detail.
        assertEquals(NoticeActivity.class.getName(), AppSession.awaitStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushesAreHandledOnceAndFollowTheAlarmSettings() throws Exception {
        logIn("bob"); // bob's alarm settings of group G100 (from the server at login) leave out feeds
        // Type 30 is a feed push for group G100, and bob's settings for that group exclude feeds,
        // so nothing is posted.
        push("11", "30", PUSHES[0][2]);
        assertEquals(null, posted(PUSHES[0][3]));

        android.app.NotificationManager manager = AppSession.app().getSystemService(android.app.NotificationManager.class);
        push("12", "40", PUSHES[2][2]);
        assertTrue(posted(PUSHES[2][3]) != null);
        // Clearing every notification first means a null result can only mean that the repeated
        // push posted nothing.
        manager.cancelAll();
        // Same id "12" again: a push id that was already handled posts no second notification.
        push("12", "40", PUSHES[2][2]);
        assertEquals(null, posted(PUSHES[2][3]));

        app.settings2.Preferences prefs = app.settings2.Preferences.getInstance(AppSession.app());
        android.content.SharedPreferences.Editor editor = prefs.edit();
        // The do-not-disturb window runs from one hour (3600000 ms) before now to one hour after,
        // and repeats, so the current moment falls inside it.
        long now = System.currentTimeMillis();
        prefs.setNoDisturbRepeat(editor, true);
        prefs.setNoDisturbStart(editor, now - 3600000);
        prefs.setNoDisturbEnd(editor, now + 3600000);
        prefs.commit(editor);
        push("13", "50", PUSHES[3][2]);
        // Inside the window the notification is still posted, but on the do-not-disturb channel.
        assertEquals(AppSession.app().getString(R.string.notification_channel_id_distrub), posted(PUSHES[3][3]).getChannelId());

        editor = prefs.edit();
        // Clears bit 0 of the notification flags and keeps the other bits. For example, 3 & ~1
        // gives 2.
        prefs.setNotification(editor, prefs.getNotification() & ~1);
        prefs.commit(editor);
        manager.cancelAll();
        // A new id (14) rules out the once-per-id rule, so the null result must come from the
        // cleared flag.
        push("14", "40", PUSHES[2][2]);
        assertEquals(null, posted(PUSHES[2][3]));
    }
}
