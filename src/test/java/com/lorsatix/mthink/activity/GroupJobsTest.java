/*
 * Robolectric tests drive the app's group screens end to end: group lists, the group hub menu,
 * creating, editing, renaming and deleting groups, member pickers, invitations, per-group alert
 * settings, profile cards, the member directory and poll recipients. Each test logs in as a
 * fixture account, builds an activity from an intent whose extras choose the page, taps views, and
 * then waits through AppSession.await or waitFor until the content store, preferences or recorded
 * intents show the result. Static helpers find fragments, list rows, menu entries, dialogs and
 * views by the text they show, so the tests act on what a user would see. Some tests reset the
 * session and log in again midway, so what they then check is what the login sync brings back.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsatix.mthink.AppSession;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;

import app.profile.ProfileViewer;
import app.settings2.FeatureConfig;
import com.lorsatix.mthink.ui.view.EditTextRecipient;
import server.Host;
import server.UserApi;
import app.settings2.Preferences;
import app.util.BlockListStore;
import app.settings2.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.settings.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    @Before
    public void start() throws Exception {
        AppSession.start();
    }

    @After
    public void reset() {
        AppSession.reset();
    }

    /** Logs in from the splash's dialog; the sync stores the directory and the user's groups. */
    static void logIn(String id) throws Exception {
        // The password is the id with 1234 appended, so logIn("bob") sends bob1234; a fixture
        // account whose password differs from that pattern could not be used here.
        AppSession.logIn(id, id + "1234");
        shadowOf(AppSession.app()).clearNextStartedActivities(); // screens started along the way are not the test's
    }

    /**
     * Scans only the fragments directly added to the activity's support fragment manager, not
     * child fragments, and returns the first one that is an instance of the type, subclasses
     * included. A null result is meaningful: tests poll for it to learn that a page has closed.
     */
    static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** The texts shown under the view (AppSession.texts). */
    static List<String> shown(View view) {
        // A fresh list is filled on each call, so results from different views never mix.
        List<String> texts = new ArrayList<>();
        AppSession.texts(view, texts);
        return texts;
    }

    @Test
    public void groupListShowsMyGroupsAsListAndGridAndSavesANewOrder() throws Exception {
        logIn("bob");
        // The extra 20 is the same value the final assertion passes to getGroups, so the list
        // shown and the order stored refer to one group type.
        Intent intent = new Intent(AppSession.app(), GroupActivity.class).putExtra("tttalk_fragment_group_type", 20);
        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
        ViewGroup container = activity.findViewById(R.id.group_list_container);
        // The list fills asynchronously after login, so the test waits for a known group name
        // before looking at the container's child.
        AppSession.await(container, "Capstone Project");
        assertTrue(container.getChildAt(0) instanceof ListView);
        // The tab swaps the container's first child from a ListView to a GridView rather than
        // adding a second view, which is why getChildAt(0) is checked again.
        activity.findViewById(R.id.btn_tab_gridview).performClick();
        assertTrue(container.getChildAt(0) instanceof GridView);
        // Two cells means the grid holds exactly the two groups this account belongs to.
        assertEquals(2, ((GridView) container.getChildAt(0)).getAdapter().getCount());

        activity.findViewById(R.id.title_right_button).performClick(); // edit: back to the list, rows draggable
        // The edit click put a ListView back in the container, so this cast relies on that click
        // having run first.
        ListView list = (ListView) container.getChildAt(0);
        // DragSortListView keeps its drop listener in a private field; reading it by reflection
        // lets the test call drop(0, 1) directly, which stands for dragging the first row onto the
        // second without synthesising touch events.
        Field drop = com.mobeta.android.dslv.DragSortListView.class.getDeclaredField("mDropListener");
        drop.setAccessible(true);
        ((com.mobeta.android.dslv.DragSortListView.DropListener) drop.get(list)).drop(0, 1);
        activity.findViewById(R.id.title_right_button).performClick(); // done: the order is stored
        // With two groups, moving row 0 to position 1 swaps them, so the group that was second is
        // expected first in the order the content store now keeps.
        assertEquals("Reading Club", TTTalkContent.ContentStore.getInstance().getGroups(20).get(0).name);
    }

    /** Picks the row of the open action menu (popup) with the text. */
    static void pickMenu(String text) {
        // Takes the most recent popup window the application shadow recorded, so the menu must
        // have been opened by a click just before this call.
        PopupWindow popup = shadowOf(AppSession.app()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.list_view);
        // Rows are built with getView and a null convertView, so entries not laid out on screen
        // can still be matched by text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (shown(row).contains(text)) {
                // The row's position is also passed as its id; the menu's click handling is
                // matched on position here, unlike clickRow, which passes the adapter's item id.
                list.performItemClick(row, i, i);
                // Idling lets the work the click posted to the main looper run before the caller
                // inspects the result.
                AppSession.idle();
                return;
            }
        }
        // Failing loudly here keeps a missing or renamed menu entry from being confused with a
        // later assertion failure.
        throw new AssertionError("no menu item " + text);
    }

    static GroupActivity openGroup(String groupId) {
        // Launch value 0 together with a group id opens that group's hub, whose title and menu
        // groupHubOpensEachOfItsEntries checks.
        Intent intent = new Intent(AppSession.app(), GroupActivity.class)
                .putExtra("group_launch_group", 0).putExtra("tttalk_fragment_group_id", groupId);
        return Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
    }

    static String started() {
        // Pops the next activity start recorded on the application, so each call consumes one
        // entry; it returns null when nothing was started instead of throwing.
        Intent next = shadowOf(AppSession.app()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void groupHubOpensEachOfItsEntries() throws Exception {
        logIn("bob");
        GroupActivity activity = openGroup("G300");
        TextView title = activity.findViewById(R.id.title_title_text);
        assertEquals("Reading Club", title.getText().toString());
        View more = activity.findViewById(R.id.title_right_button);
        // Each pair is a menu label and the activity class that picking it is expected to start;
        // the label doubles as the assertion message, so a failure names the entry.
        String[][] entries = {
                {AppSession.app().getString(R.string.main_title_chat), ChattActivity.class.getName()},
                {AppSession.app().getString(R.string.side_menu_poll), PollActivity.class.getName()},
                {AppSession.app().getString(R.string.feed_list_menu_hashtag), FeedHashTagActivity.class.getName()}};
        for (String[] entry : entries) {
            // The menu is opened again for every entry because each pick is made from the latest
            // popup window.
            more.performClick();
            pickMenu(entry[0]);
            assertEquals(entry[0], entry[1], started());
        }
        more.performClick();
        // The calendar opens as a fragment inside the same activity rather than as a new activity,
        // so it is checked with page() and closed with back.
        pickMenu(AppSession.app().getString(R.string.search_tab_calendar));
        assertTrue(page(activity, CalendarFragment.class) != null);
        activity.onBackPressed();

        more.performClick();
        pickMenu(AppSession.app().getString(R.string.main_title_member)); // joins: loads the members first
        // Opening the member page first loads the members, so the test polls for the fragment
        // instead of checking it straight away.
        AppSession.waitFor("member page", () -> page(activity, MemberListFragment.class) != null);
        activity.onBackPressed();
        // Idling after back lets the fragment pop finish before the menu is opened from the hub
        // again.
        AppSession.idle();
        more.performClick();
        pickMenu(AppSession.app().getString(R.string.settings_title));
        assertEquals(SettingsActivity.class.getName(), started());
    }

    /** Clicks the list row showing the text, as a tap on it would. */
    static void clickRow(ListView list, String text) {
        // Like pickMenu, but the click carries the adapter's item id, which list handlers keyed on
        // ids need; the error message lists every text in the list to show what was there.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (shown(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                AppSession.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + shown(list));
    }

    /** A picture file as a gallery would hand it over. */
    static Uri pictureFile() throws Exception {
        // The file name is fixed, so each call overwrites the same cache file; the image is a 64
        // by 64 solid blue square.
        File file = new File(AppSession.app().getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the bytes written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Answers the gallery pick started by the activity's page, then crops it in CropImageActivity. */
    static void pickAndCropPhoto(FragmentActivity host) throws Exception {
        // Precondition: the host has already started the gallery pick, or
        // getNextStartedActivityForResult returns null and the next line fails.
        ShadowActivity shadow = shadowOf(host);
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        // Answering the gallery request is what makes the host start the crop request, so the two
        // results must be delivered in this order.
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(pictureFile()));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop activity is built from a copy of the recorded intent so that it runs with the
        // same extras the host sent.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, new Intent(crop)).setup().get();
        cropper.findViewById(R.id.btn_done).performClick();
        // Saving the crop runs in the background, and the activity finishes only once its result
        // is set, so finishing is the signal that the result can be read.
        AppSession.waitFor("crop saved", cropper::isFinishing);
        // The cropper's result is passed back to the host against the original crop request,
        // completing the round trip a real device would make.
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void createGroupWithColourPhotoAndMembers() throws Exception {
        logIn("alice");
        // Launch value 10 opens the group-making page, which page() then finds as a
        // GroupMakeFragment.
        Intent intent = new Intent(AppSession.app(), GroupActivity.class).putExtra("group_launch_group", 10);
        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
        // The permission is granted before the photo button is tapped so the gallery pick is
        // started rather than a permission request.
        shadowOf(activity).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        GroupMakeFragment make = page(activity, GroupMakeFragment.class);
        View root = make.getView();
        ((EditText) root.findViewById(R.id.edit_group_name_input)).setText("Thesis Circle");

        root.findViewById(R.id.btn_group_menu_03).performClick(); // colour
        Dialog colours = ShadowDialog.getLatestDialog();
        GridView palette = colours.findViewById(R.id.grid_view);
        // Cell 5 of the palette is picked; the stored colour asserted later is that same number 5.
        palette.performItemClick(palette.getAdapter().getView(5, null, palette), 5, 0);

        root.findViewById(R.id.btn_group_menu_04).performClick(); // photo
        pickAndCropPhoto(activity);

        root.findViewById(R.id.btn_group_menu_05).performClick(); // members
        MemberPickerFragment picker = page(activity, MemberPickerFragment.class);
        ListView people = picker.getView().findViewById(R.id.list_member);
        AppSession.await(people, "Carol Park");
        clickRow(people, "Carol Park");
        picker.getView().findViewById(R.id.title_right_button).performClick();
        AppSession.idle();

        root.findViewById(R.id.btn_group_make).performClick();
        // The new name counting as a duplicate is the sign that the group has reached the content
        // store.
        AppSession.waitFor("group stored", () -> TTTalkContent.ContentStore.getInstance().isDuplicateName("Thesis Circle"));
        TTTalkContent.GroupInfo made = null;
        // The loop keeps the last group with the new name; if none were found, made stays null and
        // the next assertion fails with a NullPointerException.
        for (TTTalkContent.GroupInfo g : TTTalkContent.ContentStore.getInstance().getGroups(20)) {
            if ("Thesis Circle".equals(g.name)) made = g;
        }
        assertEquals(5, made.color);
        // The URL itself is the assertion message, so a failure shows where the thumbnail ended
        // up.
        assertTrue(made.thumbUrl, made.thumbUrl.contains("/files/"));
        // as the server answered: alice owns it, carol is invited
        assertEquals(1, TTTalkContent.ContentStore.getInstance().findMembership("alice@example.com", made.groupId).role);
        assertEquals(2, TTTalkContent.ContentStore.getInstance().findMembership("carol@example.com", made.groupId).state);

        // J36: the owner deletes it from its settings
        String madeId = made.groupId;
        SettingsActivity settings = openGroupSettings(madeId);
        // For the owner, the footer button of the group's settings page is the drop action, which
        // the label check confirms before it is pressed.
        Button drop = page(settings, NotificationSettingsFragment.class).getView().findViewById(R.id.footer_button);
        assertEquals(AppSession.app().getString(R.string.action_group_drop), drop.getText().toString());
        drop.performClick();
        confirm();
        // Deletion is confirmed in two ways: the group leaves the store and the settings screen
        // finishes.
        AppSession.waitFor("group deleted", () -> TTTalkContent.ContentStore.getInstance().findGroup(madeId) == null);
        AppSession.waitFor("settings closed", settings::isFinishing);
    }

    /** Opens the member picker of the group page and picks the people. */
    static MemberPickerFragment pickMembers(GroupActivity activity, View makePage, String... names) throws Exception {
        // Button 05 of the group page opens the picker; the list is awaited on a fixed fixture
        // name whatever names are passed, so that name must be in the directory.
        makePage.findViewById(R.id.btn_group_menu_05).performClick();
        MemberPickerFragment picker = page(activity, MemberPickerFragment.class);
        ListView people = picker.getView().findViewById(R.id.list_member);
        AppSession.await(people, "Carol Park");
        for (String name : names) clickRow(people, name);
        // The picker is returned unconfirmed; callers press its title button themselves when they
        // want the choice applied.
        return picker;
    }

    /**
     * Runs with a 1200dp-tall screen qualifier.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void aGroupNameTakenByAnotherGroupIsRefused() throws Exception {
        logIn("bob");
        Intent intent = new Intent(AppSession.app(), GroupActivity.class).putExtra("group_launch_group", 10);
        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
        View root = page(activity, GroupMakeFragment.class).getView();
        ((EditText) root.findViewById(R.id.edit_group_name_input)).setText("Reading Club"); // one of his groups
        pickMembers(activity, root, "Carol Park").getView().findViewById(R.id.title_right_button).performClick();
        AppSession.idle();
        // The group count is taken before the attempt so it can be compared after both refused
        // saves.
        int groups = TTTalkContent.ContentStore.getInstance().getGroups(20).size();
        root.findViewById(R.id.btn_group_make).performClick();
        String taken = AppSession.app().getString(R.string.group_duplicate_group_name);
        // The refusal shows as a dialog whose decor view contains the duplicate-name message.
        assertTrue(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(taken));
        // Dismissing it keeps getLatestDialog from returning this dialog for the second check.
        ShadowDialog.getLatestDialog().dismiss();

        // editing his own group (from its settings' header) to the name of another
        SettingsActivity settings = openGroupSettings("G200");
        ((ListView) page(settings, NotificationSettingsFragment.class).getView().findViewById(R.id.list_view)).getChildAt(0).performClick();
        // Tapping the header opened the edit page in the settings activity; its name field appears
        // once the page has loaded.
        View edit = page(settings, GroupMakeFragment.class).getView();
        AppSession.waitFor("edit page", () -> edit.findViewById(R.id.edit_group_name_input) != null);
        ((EditText) edit.findViewById(R.id.edit_group_name_input)).setText("Reading Club");
        edit.findViewById(R.id.btn_group_make).performClick();
        assertTrue(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(taken));
        // Neither refusal added a group, and G200 still carries its own name.
        assertEquals(groups, TTTalkContent.ContentStore.getInstance().getGroups(20).size());
        assertEquals("Capstone Project", TTTalkContent.ContentStore.getInstance().findGroup("G200").name);
    }

    /** The attached row of the recycler view that shows the text. */
    static View recyclerRow(RecyclerView list, String text) {
        // Looks only at the attached child views, not at adapter items, so a row scrolled out of
        // the laid-out area cannot be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shown(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + shown(list));
    }

    /** Presses the confirm button of the dialog shown last. */
    static void confirm() {
        // Button 1 of the latest dialog is the confirming choice in the dialogs these tests
        // answer; idling lets the action it posts run.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
        AppSession.idle();
    }

    static SettingsActivity openGroupSettings(String groupId) {
        // Page id 22 with a group id opens that group's settings, which page() finds as a
        // NotificationSettingsFragment.
        Intent intent = new Intent(AppSession.app(), SettingsActivity.class)
                .putExtra("tttalk_fragment_id", 22).putExtra("tttalk_fragment_group_id", groupId);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void ownerEditsTheGroupAndNamesALeader() throws Exception {
        logIn("dave");
        SettingsActivity activity = openGroupSettings("G500");
        ListView settings = page(activity, NotificationSettingsFragment.class).getView().findViewById(R.id.list_view);
        settings.getChildAt(0).performClick(); // the group header
        GroupMakeFragment edit = page(activity, GroupMakeFragment.class);
        RecyclerView members = edit.getView().findViewById(R.id.recycler_view);
        // The member rows load asynchronously into the edit page's recycler view.
        AppSession.await(members, "Carol Park");


        View carol = recyclerRow(members, "Carol Park");
        // The leader button only exists in the expanded row, so the click on the row must come
        // first.
        carol.performClick(); // expands the member's actions
        carol.findViewById(R.id.btn_leader).performClick();
        confirm();
        // Role 2 is the value the membership must reach after the leader action is confirmed.
        AppSession.waitFor("carol leads", () -> TTTalkContent.ContentStore.getInstance()
                .findMembership("carol@example.com", "G500").role == 2);

        View bob = recyclerRow(members, "Bob Lee"); // dropped before: invited again
        bob.performClick();
        // Unlike the leader action, this state change asks for no confirmation; state 4 is what
        // the membership is expected to reach.
        bob.findViewById(R.id.btn_state).performClick();
        AppSession.waitFor("bob invited again", () -> TTTalkContent.ContentStore.getInstance()
                .findMembership("bob@example.com", "G500").state == 4);

        ((EditText) edit.getView().findViewById(R.id.edit_group_name_input)).setText("Chess Society");
        // Saving a new name also closes the edit page, which the last wait checks.
        edit.getView().findViewById(R.id.btn_group_make).performClick();
        AppSession.waitFor("renamed", () -> "Chess Society".equals(TTTalkContent.ContentStore.getInstance().findGroup("G500").name));
        AppSession.waitFor("edit page closed", () -> page(activity, GroupMakeFragment.class) == null);
    }

    @Test
    public void memberTurnsOffCommentAlertsAndLeavesTheGroup() throws Exception {
        logIn("alice");
        SettingsActivity activity = openGroupSettings("G400");
        View page = page(activity, NotificationSettingsFragment.class).getView();
        // Tapping the comment row toggles that alert setting for the group.
        clickRow(page.findViewById(R.id.list_view), AppSession.app().getString(R.string.settings_notification_center_comment));
        page.findViewById(R.id.title_left_button).performClick(); // closing saves the change
        assertTrue(activity.isFinishing());
        // About half a second of idling and sleeping lets the background save run before the
        // session is reset; it is a fixed delay, not a wait on a condition.
        for (int i = 0; i < 10; i++) {
            AppSession.idle();
            Thread.sleep(50);
        }
        // Resetting and logging in again drops local state, so the values read next are the ones
        // the login sync brings back.
        AppSession.reset();
        logIn("alice"); // the server hands the group's options back at login
        // Only the comment option changed; the feed option staying on shows the toggle touched a
        // single setting.
        assertTrue(!Preferences.getInstance(AppSession.app()).getGroupSettings("G400").isCommentEnabled());
        assertTrue(Preferences.getInstance(AppSession.app()).getGroupSettings("G400").isFeedEnabled());

        activity = openGroupSettings("G400");
        page = page(activity, NotificationSettingsFragment.class).getView();
        Button leave = page.findViewById(R.id.footer_button);
        // For a plain member the footer button is the leave action rather than the drop action the
        // owner sees.
        assertEquals(AppSession.app().getString(R.string.action_leave), leave.getText().toString());
        leave.performClick();
        confirm();
        AppSession.waitFor("group left", () -> TTTalkContent.ContentStore.getInstance().findGroup("G400") == null);
        // The second reset and login show that leaving persisted beyond the local store: the group
        // does not come back with the sync.
        AppSession.reset();
        logIn("alice");
        assertTrue(TTTalkContent.ContentStore.getInstance().findGroup("G400") == null);
    }

    /** The first view of the type in the tree. */
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, pre-order search that checks the root itself before its children and
        // returns the first match, or null if the tree has none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void groupSettingsListOpensTheSettingsOfTheChosenGroup() throws Exception {
        logIn("bob");
        // Page id 18 opens the list of the user's groups for their settings.
        Intent intent = new Intent(AppSession.app(), SettingsActivity.class).putExtra("tttalk_fragment_id", 18);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        View page = page(activity, GroupSettingsFragment.class).getView();
        AppSession.await(page, "Reading Club");
        // The page's first ListView is taken as the group list.
        ListView groups = find(page, ListView.class);
        assertTrue(shown(groups).contains("CS Department"));
        clickRow(groups, "Reading Club");
        NotificationSettingsFragment settings = page(activity, NotificationSettingsFragment.class);
        // The settings page opened for the row carries that group's name in its title bar.
        assertEquals("Reading Club", ((TextView) settings.getView().findViewById(R.id.title_title_text)).getText().toString());
    }

    /** The device's contacts with e-mail addresses, served the way the contacts provider serves them. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor uses whatever projection the caller asks for, and every row has four
            // values, so the projection must list four columns in that order or
            // MatrixCursor.addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[][] rows = {{7, "Erin Outside", "erin@outside.example", null},
                    {8, "Carol Park", "carol@example.com", null}, {9, "No Mail", "not-an-address", null}};
            // The uri, selection, arguments and sort order are ignored, so every query returns the
            // same three rows.
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void managerInvitesADeviceContactByEmail() throws Exception {
        logIn("bob");
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to
        // DeviceContacts for this test.
        Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
        // The invite entry shows when the customer has e-mail invitations on (option 12, off in this flavour).
        Field option = SettingsStore.class.getDeclaredField("optionInviteEmail");
        option.setAccessible(true);
        // The option is set on the shared SettingsStore instance, so the finally block must
        // restore it or later tests would see invitations by e-mail turned on.
        option.setBoolean(SettingsStore.getInstance(AppSession.app()), true);
        try {
            SettingsActivity activity = openGroupSettings("G200");
            // The contacts permission is granted before the invite page opens, so it can read the
            // provider.
            shadowOf(activity).grantPermissions(Manifest.permission.READ_CONTACTS);
            View settings = page(activity, NotificationSettingsFragment.class).getView();
            clickRow(settings.findViewById(R.id.list_view), AppSession.app().getString(R.string.settings_notification_center_invite));
            View page = page(activity, GroupInviteOutsideFragment.class).getView();
            ListView contacts = page.findViewById(R.id.ui_list_view);
            AppSession.await(contacts, "Erin Outside");
            assertEquals(1, contacts.getAdapter().getCount()); // users of the app and bad addresses are left out
            clickRow(contacts, "Erin Outside");
            page.findViewById(R.id.title_right_button).performClick();
            String done = AppSession.app().getString(R.string.member_invite_outsider_completed);
            // The null check keeps the wait polling while no dialog exists yet, instead of failing
            // on the first pass.
            AppSession.waitFor("invited", () -> ShadowDialog.getLatestDialog() != null && shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(done));
        } finally {
            option.setBoolean(SettingsStore.getInstance(AppSession.app()), false);
        }
    }

    /** The alert tab of the main screen, with the user's pending group invitations listed. */
    static RecyclerView alertTab(TTTalkMainActivity main) throws Exception {
        ViewGroup tabs = main.findViewById(R.id.layout_tab_bar);
        // The one-element array lets the lambda passed to waitFor store the fragment it found for
        // use after the wait.
        NotificationFragment[] alerts = new NotificationFragment[1];
        AppSession.waitFor("alert tab", () -> (alerts[0] = page(main, NotificationFragment.class)) != null && alerts[0].getView() != null);
        // Tabs are clicked in order until the notification tab reports itself selected; if none
        // does, the loop simply ends and the list is still returned.
        for (int i = 0; i < tabs.getChildCount() && !main.isNotificationTabSelected(); i++) tabs.getChildAt(i).performClick();
        return find(alerts[0].getView(), RecyclerView.class);
    }

    /** The accept or reject button of the pending invitation to the group. */
    static View invitationButton(RecyclerView list, String groupId, int id) {
        // A button matches only when its tag is a notification whose payload is a group request
        // for this group id; null means no attached row offers it yet.
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(id);
            if (button != null && button.getTag() instanceof TTTalkContent.Notification2
                    && ((TTTalkContent.Notification2) button.getTag()).payload instanceof TTTalkContent.GroupRequest
                    && groupId.equals(((TTTalkContent.GroupRequest) ((TTTalkContent.Notification2) button.getTag()).payload).groupId)) {
                return button;
            }
        }
        return null;
    }

    @Test
    public void invitedUserAcceptsTheGroupInvitation() throws Exception {
        logIn("dave");
        // Before accepting, the account does not have the group in its store.
        assertTrue(TTTalkContent.ContentStore.getInstance().findGroup("G300") == null);
        ActivityController<TTTalkMainActivity> screen = Robolectric.buildActivity(TTTalkMainActivity.class).setup();
        try {
            RecyclerView alerts = alertTab(screen.get());
            AppSession.waitFor("invitation listed", () -> invitationButton(alerts, "G300", R.id.btn_accept) != null);
            // the row names who invites and to which group
            View row = alerts.findContainingItemView(invitationButton(alerts, "G300", R.id.btn_accept));
            // The row text joins the inviter's name and the group's name with one space.
            assertEquals("Carol Park Reading Club", ((TextView) row.findViewById(R.id.notification_text)).getText().toString());
            invitationButton(alerts, "G300", R.id.btn_accept).performClick();
            // Accepting is confirmed by membership in the store, and the group's record then
            // becomes available under its id.
            AppSession.waitFor("joined", () -> TTTalkContent.ContentStore.getInstance().isGroupMember("G300", "dave@example.com"));
            assertEquals("Reading Club", TTTalkContent.ContentStore.getInstance().findGroup("G300").name);
        } finally {
            // The main screen is taken through pause, stop and destroy even when an assertion
            // fails, so it does not stay alive into the next test.
            screen.pause().stop().destroy();
        }
    }

    /** Opens the hub of the group and its member list (the join loads the members first). */
    static ListView groupMembers(GroupActivity activity) throws Exception {
        // Opens the hub menu, picks the members entry, waits for the page, then waits again for
        // the rows to load.
        activity.findViewById(R.id.title_right_button).performClick();
        pickMenu(AppSession.app().getString(R.string.main_title_member));
        AppSession.waitFor("member page", () -> page(activity, MemberListFragment.class) != null);
        ListView list = page(activity, MemberListFragment.class).getView().findViewById(R.id.list_member);
        AppSession.await(list, "Carol Park");
        return list;
    }

    /**
     * Taps the shown member row. The card opens from the row's drawn photo; Glide does not draw
     * under Robolectric, so the default thumbnail it would show is put in place first.
     */
    static void tapMember(ListView list, String name) throws Exception {
        // The one-element array lets the polling lambda hand back the row it found; if several
        // attached rows match, the last one wins.
        View[] row = new View[1];
        AppSession.waitFor("row of " + name, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shown(list.getChildAt(i)).contains(name)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        ImageView photo = row[0].findViewById(R.id.user_photo_image);
        if (photo.getDrawable() == null) photo.setImageResource(R.drawable.default_user_thumb);
        // The position comes from the row view itself, and the item id is read at that position,
        // so the click matches what a tap on that row would send.
        int position = list.getPositionForView(row[0]);
        list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
        AppSession.idle();
    }

    @Test
    public void groupMemberListShowsRolesAndOpensAProfile() throws Exception {
        logIn("bob");
        GroupActivity activity = openGroup("G300");
        ListView list = groupMembers(activity);
        List<String> rows = shown(list);
        // The whole row list is the assertion message, so a failure shows every text the member
        // list held.
        assertTrue(rows.toString(), rows.contains("Carol Park") && rows.contains(AppSession.app().getString(R.string.member_owner)));
        // a leader sees the invitation still open
        assertTrue(rows.toString(), rows.contains("Dave Choi") && rows.contains(AppSession.app().getString(R.string.state_request)));
        tapMember(list, "Carol Park");
        // A tap on a member opens the profile viewer rather than starting an activity.
        assertTrue(ProfileViewer.getInstance().isOpened());
    }

    @Test
    public void profileCardCallsTextsSavesChatsAndReports() throws Exception {
        logIn("bob");
        GroupActivity activity = openGroup("G300");
        tapMember(groupMembers(activity), "Carol Park");
        // The card's view is held in a private field of the ProfileViewer singleton, so reflection
        // is the only way to reach its buttons.
        Field overlay = ProfileViewer.class.getDeclaredField("overlay"); // the card's window
        overlay.setAccessible(true);
        View card = (View) overlay.get(ProfileViewer.getInstance());
        card.findViewById(R.id.btn_call).performClick();
        // Each card button is checked through the next start recorded on the activity, so the
        // checks must stay in the order the buttons are pressed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, next.getAction());
        assertEquals("tel:010-1000-1003", next.getDataString());
        card.findViewById(R.id.btn_sms).performClick();
        // The text message intent is checked only by its smsto scheme, not by the number.
        assertEquals("smsto", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        card.findViewById(R.id.btn_contact).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, next.getAction());
        assertEquals("Carol Park", next.getStringExtra(ContactsContract.Intents.Insert.NAME));
        card.findViewById(R.id.btn_chat).performClick();
        assertEquals(ChattActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        card.findViewById(R.id.title_right_button).performClick(); // report
        confirm();
        // Reporting is confirmed when the reported account appears in the reporter's block list.
        AppSession.waitFor("reported", () -> BlockListStore.getBlockedUsers(AppSession.app(), "bob@example.com").contains("carol@example.com"));
    }

    static void saveMyName(String name) throws Exception {
        // Page id 19 opens the user's own profile page.
        Intent intent = new Intent(AppSession.app(), SettingsActivity.class).putExtra("tttalk_fragment_id", 19);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        View page = page(activity, MyProfileFragment.class).getView();
        ((EditText) page.findViewById(R.id.edit_user_name_input)).setText(name);
        page.findViewById(R.id.title_right_button).performClick();
        // the stored profile is the one the server answers with
        AppSession.waitFor("saved", () -> name.equals(TTTalkContent.ContentStore.getInstance().findUser("carol@example.com").userName));
        // The device signature follows the saved name as well.
        assertEquals(name, AppConfig.DeviceInfo.getSignature());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editMyProfileSavesTheNewName() throws Exception {
        logIn("carol");
        saveMyName("Carol P.");
        saveMyName("Carol Park"); // the other tests know her by this name
    }

    @Test
    public void memberDirectoryBrowsesTheOrganisationChartAndOpensAProfile() throws Exception {
        // customerOption returns the value it replaced, which the finally block puts back right
        // after login, so option 970 is only changed while the login sync runs.
        String was = UserApi.customerOption(Host.start(), 970, "1"); // the customer uses the organisation chart
        try {
            logIn("alice");
        } finally {
            UserApi.customerOption(Host.start(), 970, was);
        }
        ActivityController<TTTalkMainActivity> screen = Robolectric.buildActivity(TTTalkMainActivity.class).setup();
        try {
            // The member tab is chosen by looking up the index of order 4 in the feature
            // configuration rather than by a fixed tab position.
            screen.get().setCurrentTab(FeatureConfig.getInstance().indexOfOrder(4));
            View page = page(screen.get(), MemberListFragment.class).getView();
            ListView list = page.findViewById(R.id.list_member);
            // The top tab bar is visible once the organisation chart option has taken effect at
            // login.
            assertEquals(View.VISIBLE, page.findViewById(R.id.layout_top_tab).getVisibility());
            page.findViewById(R.id.top_right_button).performClick(); // the organisation: its departments
            // The organisation's path appears in the content area once its departments have
            // loaded.
            AppSession.await(page.findViewById(R.id.layout_content), "Example University"); // its path, once loaded
            clickRow(list, "Mathematics");
            AppSession.await(list, "Carol Park");
            assertTrue(shown(page.findViewById(R.id.layout_content)).contains("Mathematics")); // the path shown above
            ((EditText) page.findViewById(R.id.edit_text_search)).setText("Dave");
            AppSession.await(list, "Dave Choi");
            tapMember(list, "Dave Choi");
            assertTrue(ProfileViewer.getInstance().isOpened());
        } finally {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void pollRecipientsArePickedFromGroupsAndPeople() throws Exception {
        logIn("alice");
        PollComposeActivity compose = Robolectric.buildActivity(PollComposeActivity.class,
                new Intent(AppSession.app(), PollComposeActivity.class)).setup().get();
        ((EditText) compose.findViewById(R.id.edit_text_input)).setText("Bob");
        ListView found = compose.findViewById(R.id.poll_header_list_search);
        // Exactly one match is awaited before it is picked, so an ambiguous search fails here
        // rather than picking the wrong person.
        AppSession.waitFor("Bob found", () -> found.getAdapter().getCount() == 1);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);

        compose.findViewById(R.id.btn_open_contect).performClick();
        RecipientPickerFragment picker = page(compose, RecipientPickerFragment.class);
        ListView list = picker.getView().findViewById(R.id.list_member);
        AppSession.await(list, "CS Department");
        Button add = picker.getView().findViewById(R.id.title_right_button);
        // Tapping someone already among the recipients picks nothing, so the add button stays
        // disabled.
        clickRow(list, "Bob Lee"); // already a recipient: not picked again
        assertTrue(!add.isEnabled());
        clickRow(list, "CS Department");
        clickRow(list, "Carol Park");
        add.performClick();
        EditTextRecipient to = compose.findViewById(R.id.poll_header_edit_to_recipient);
        // Three recipients: the one found by search, plus the department and the person picked in
        // the picker.
        AppSession.waitFor("recipients added", () -> to.getRecipients().length == 3);
    }

    @Test
    public void theMemberPickerOffersNeitherMeNorWhoIsAlreadyPicked() throws Exception {
        logIn("alice");
        Intent intent = new Intent(AppSession.app(), GroupActivity.class).putExtra("group_launch_group", 10);
        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
        View root = page(activity, GroupMakeFragment.class).getView();
        MemberPickerFragment picker = pickMembers(activity, root, "Carol Park");
        // The logged-in user is left out of the picker's list.
        assertTrue(!shown(picker.getView()).contains("Alice Kim"));
        picker.getView().findViewById(R.id.title_right_button).performClick();
        AppSession.idle();

        // Opening the picker again with the same person shows that person as already added, so
        // picking them enables nothing.
        picker = pickMembers(activity, root, "Carol Park"); // already picked: shown as added, not picked again
        assertTrue(!picker.getView().findViewById(R.id.title_right_button).isEnabled());
    }

    @Test
    public void onlyTheOwnerAndLeadersEditAGroupAndOnlyTheOwnerDeletesIt() throws Exception {
        // The leave label is read once and compared against both accounts' footer buttons.
        String leave = AppSession.app().getString(R.string.action_leave);
        logIn("alice"); // a member of bob's Capstone Project: no header to edit it, she may only leave
        View page = page(openGroupSettings("G200"), NotificationSettingsFragment.class).getView();
        // A plain member's settings page has no group header, so there is nothing to open for
        // editing.
        assertTrue(page.findViewById(R.id.group_name_text) == null);
        assertEquals(leave, ((Button) page.findViewById(R.id.footer_button)).getText().toString());
        AppSession.reset();
        logIn("bob"); // a leader of carol's Reading Club: he may edit it, not delete it
        page = page(openGroupSettings("G300"), NotificationSettingsFragment.class).getView();
        // A leader gets the header that leads to editing, but the footer still offers leave rather
        // than drop.
        assertTrue(page.findViewById(R.id.group_name_text) != null);
        assertEquals(leave, ((Button) page.findViewById(R.id.footer_button)).getText().toString());
    }
}
