/*
 * Robolectric tests for the settings screens and nearby tools: the options menu, notification
 * pages, do-not-disturb, the agreement page, the password change, the debug page, the file picker,
 * image cropping and the image viewer. Option changes are checked on a local server, reached
 * through Host.start and SettingsApi. Before each test the records of four seeded users are saved,
 * and afterwards they are restored. Navigation finds the visible fragment, finds rows by their
 * PagedRequest limit and finds menu items by label. Server effects are awaited by polling, because
 * HTTP runs off the main thread. Build.VERSION.SDK_INT and the Logger flags are overwritten only
 * inside try blocks whose finally puts them back.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorsatix.mthink.AppSession;
import com.lorsatix.mthink.hywu.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.Host;
import server.SettingsApi;

/**
 * Each test gets a fresh instance, so the seedUsers snapshot belongs to one test.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * These are the accounts whose server records are saved and restored. An account a test
     * changes has to be listed here to be put back.
     */
    private static final String[] USERS = {"alice@example.com", "bob@example.com", "carol@example.com", "dave@example.com"};
    /**
     * start fills this list with one record per USERS entry, in order, and reset writes them back.
     */
    private final java.util.List<JSONObject> seedUsers = new java.util.ArrayList<>();

    @Before
    public void start() throws Exception {
        AppSession.start();
        // Host.start() supplies the server handle that each SettingsApi call needs.
        for (String user : USERS) seedUsers.add(SettingsApi.userRecord(Host.start(), user));
    }

    @After
    public void reset() throws Exception {
        AppSession.reset();
        // What these jobs change on the server (options, password, token) is put back for later tests.
        for (JSONObject user : seedUsers) SettingsApi.restoreUser(Host.start(), user);
    }

    private static void logIn(String id, String password) throws Exception {
        // A successful login is one whose next intent is the main activity. Anything else fails
        // the test here.
        Intent next = AppSession.logIn(id, password);
        assertEquals(TTTalkMainActivity.class.getName(), next.getComponent().getClassName());
    }

    private static Fragment top(SettingsActivity a) {
        Fragment shown = null;
        // The last fragment in the manager's list that is not hidden wins, and it is taken as the
        // page on top. The result is null when every fragment is hidden or there are none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (!f.isHidden()) shown = f;
        return shown;
    }

    private static ListView rows(Fragment page) {
        return page.getView().findViewById(R.id.list_view);
    }

    /** Taps the settings row whose action id (PagedRequest.limit) is the given one. */
    private static void tapRow(Fragment page, int limit) {
        ListView list = rows(page);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The adapter may hold items of other kinds. Only PagedRequest items with a matching
            // limit count, and the first one found is clicked.
            if (item instanceof ChatRequests.PagedRequest && ((ChatRequests.PagedRequest) item).limit == limit) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                // Idling lets the click's effects appear before the caller looks: a new page, a
                // popup or a dialog.
                AppSession.idle();
                return;
            }
        }
        throw new AssertionError("no row " + limit);
    }

    /**
     * This does the same search as tapRow without clicking. It returns the item so tests can read
     * its message, notify or enabled fields.
     */
    private static ChatRequests.PagedRequest row(Fragment page, int limit) {
        ListView list = rows(page);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChatRequests.PagedRequest && ((ChatRequests.PagedRequest) item).limit == limit) return (ChatRequests.PagedRequest) item;
        }
        throw new AssertionError("no row " + limit);
    }

    /** Picks the item of the open popup menu (ActionMenu) with that text. */
    private static void pickMenuItem(String text) {
        // The open menu is the latest popup window the shadow application recorded.
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(AppSession.app()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View v = list.getAdapter().getView(i, null, list);
            // The first TextView found depth-first is taken as the row's label. contentEquals
            // compares the String with any CharSequence, including styled text.
            TextView label = findText(v);
            if (label != null && text.contentEquals(label.getText())) {
                list.performItemClick(v, i, list.getAdapter().getItemId(i));
                AppSession.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    private static TextView findText(android.view.View v) {
        // The search is depth-first, with children in index order. It returns null when the
        // subtree has no TextView.
        if (v instanceof TextView) return (TextView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((android.view.ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    private static JSONObject serverUser(String userId) throws Exception {
        return SettingsApi.userRecord(Host.start(), userId);
    }

    /** Polls the server's record of the user until the check holds (HTTP runs on background threads). */
    private static JSONObject awaitServer(String userId, java.util.function.Predicate<JSONObject> check) throws Exception {
        // The loop makes up to 100 tries, 50 ms apart, which is about five seconds plus the server
        // time. Idling between tries lets callbacks that the requests post to the main thread run.
        for (int i = 0; i < 100; i++) {
            JSONObject user = serverUser(userId);
            if (check.test(user)) return user;
            AppSession.idle();
            Thread.sleep(50);
        }
        // The failure message shows the record as it was on one last fetch.
        throw new AssertionError("server record never matched: " + serverUser(userId));
    }

    /**
     * openSettings sets this. page() reads it and would fail before openSettings has run.
     */
    private ActivityController<SettingsActivity> settings;

    /** Logs in and opens the settings menu (SettingsActivity.startSettings: no page id). */
    private Fragment openSettings(String id, String password) throws Exception {
        logIn(id, password);
        // With no intent extras, SettingsActivity opens its menu page.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        AppSession.idle();
        return top(settings.get());
    }

    private Fragment page() {
        return top(settings.get());
    }

    private static void back(Fragment page) {
        // Each page's title bar has a left button that acts as back.
        page.getView().findViewById(R.id.title_left_button).performClick();
        AppSession.idle();
    }

    /** The message of the latest message dialog (DialogHelper), or null when the latest dialog is another kind. */
    private static String dialogText() {
        // A dialog without this view gives null, such as a time picker or the dialog of a
        // different kind checked on the debug page.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_text);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void settingsMenuSendsOnlyTheChangedOptionsOnClose() throws Exception {
        Fragment menu = openSettings("bob", "bob1234");
        // Row 8 opens a popup of preview choices, and the five-line choice is picked from it.
        tapRow(menu, 8);
        pickMenuItem(settings.get().getString(R.string.settings_preview_5_line));
        // Row 11 is the second change. The server later shows chnlIncludeYn at 0 next to
        // previewCnt.
        tapRow(menu, 11);
        assertEquals(settings.get().getString(R.string.settings_preview_5_line), row(menu, 8).message);
        // Going back from the menu finishes the activity, and that is when the changed options are
        // sent.
        back(menu);
        assertTrue(settings.get().isFinishing());
        // The wait ends only once previewCnt reaches the server, because the upload is
        // asynchronous.
        JSONObject options = awaitServer("bob@example.com", u -> u.optJSONObject("userOption").has("previewCnt"))
                .getJSONObject("userOption");
        // pushOnOff and vibOnOff are in every sent set, followed by only the keys that changed.
        // The comparison depends on the order in which keys() yields them.
        assertEquals("[pushOnOff, vibOnOff, previewCnt, chnlIncludeYn]", keys(options));
        assertEquals(5, options.getInt("previewCnt"));
        assertEquals(0, options.getInt("chnlIncludeYn"));
    }

    @Test
    public void doNotDisturbWithoutARangeStartsNowForAnHourAndPickedTimesAreSent() throws Exception {
        Fragment menu = openSettings("bob", "bob1234");
        // This time is taken before the tap, so it is a lower bound for the start time that gets
        // sent.
        long before = System.currentTimeMillis();
        tapRow(menu, 3);
        // Row 3 switches do-not-disturb on, and its item's notify flag reflects that.
        assertTrue(row(menu, 3).notify);
        tapRow(menu, 5);
        com.rey.material.app.TimePickerDialog picker = (com.rey.material.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        // The end time picked is 23:30.
        picker.hour(23).minute(30);
        picker.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        AppSession.idle();
        back(menu);
        JSONObject options = awaitServer("bob@example.com", u -> u.optJSONObject("userOption").has("alarmOffRepeatYn"))
                .getJSONObject("userOption");
        long start = options.getLong("alarmOffRepeatStarttime");
        assertEquals(1, options.getInt("alarmOffRepeatYn"));
        // With no range chosen, the start is stamped between the tap and now.
        assertTrue(start >= before && start <= System.currentTimeMillis());
        java.util.Calendar end = java.util.Calendar.getInstance();
        end.setTimeInMillis(options.getLong("alarmOffRepeatEndtime"));
        // The end is read through Calendar in the local time zone, which is the zone the picker
        // works in.
        assertEquals(23, end.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(30, end.get(java.util.Calendar.MINUTE));
    }

    @Test
    public void userNotificationSwitchesAndRingtoneAreSentAsTheirChangedKeys() throws Exception {
        Fragment menu = openSettings("bob", "bob1234");
        int sdk = android.os.Build.VERSION.SDK_INT;
        // Below Android O the page has the app's own switches and ringtone row (O+ hands them to channels).
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 25);
        try {
            // Row 0 opens the notifications page.
            tapRow(menu, 0);
            Fragment notifications = page();
            tapRow(notifications, 1);
            // Turning row 1 off disables row 4 on the same page.
            assertTrue(!row(notifications, 4).enabled);
            // Row 2 opens the ringtone picker, whose first item is the silent choice.
            tapRow(notifications, 2);
            ListView sounds = rows(page());
            assertEquals(settings.get().getString(R.string.settings_notification_ringtone_silent),
                    ((RingtonePickerFragment.RingtoneItem) sounds.getAdapter().getItem(0)).name);
            sounds.performItemClick(sounds.getAdapter().getView(0, null, sounds), 0, 0);
            back(page());
            // After going back, row 2's message shows the silent choice.
            assertEquals(settings.get().getString(R.string.settings_notification_ringtone_silent), row(notifications, 2).message);
            back(notifications);
        } finally {
            // The finally block restores the real SDK level even if an assertion fails, so later
            // tests see it.
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
        }
        // Row 0 of the menu sums up the page as off.
        assertEquals(settings.get().getString(R.string.settings_value_off), row(menu, 0).message);
        // Both changes must reach the server before the record is read.
        JSONObject options = awaitServer("bob@example.com", u -> u.optJSONObject("userOption").has("alarmSound")
                && u.optJSONObject("userOption").optInt("pushOnOff") == 0).getJSONObject("userOption");
        assertEquals("[pushOnOff, vibOnOff, alarmSound]", keys(options));
        // The silent ringtone reads back from the server as the string "null".
        assertEquals("null", options.getString("alarmSound"));
    }

    @Test
    public void notificationCenterFeedOffIsStoredAndSent() throws Exception {
        Fragment menu = openSettings("bob", "bob1234");
        // Row 1 opens the notification center page, and its row 1 switches the feed off.
        tapRow(menu, 1);
        Fragment center = page();
        tapRow(center, 1);
        back(center);
        // Back from the center returns to the menu page itself.
        assertEquals(menu, page());
        // The notice-center value stored locally is 6 afterwards.
        assertEquals(6, app.settings2.Preferences.getInstance(AppSession.app()).getNoticeCenter());
        JSONObject options = awaitServer("bob@example.com", u -> u.optJSONObject("userOption").has("notiFeedYn"))
                .getJSONObject("userOption");
        assertEquals("[pushOnOff, vibOnOff, notiFeedYn]", keys(options));
        assertEquals(0, options.getInt("notiFeedYn"));
    }

    @Test
    public void agreementRowShowsThePersonalInformationTerms() throws Exception {
        Fragment menu = openSettings("bob", "bob1234");
        // Row 19 opens the agreement page, checked by its title and body text.
        tapRow(menu, 19);
        Fragment terms = page();
        assertTrue(terms instanceof AgreementFragment);
        assertEquals(settings.get().getString(R.string.agree_personal_information_used_title_3),
                ((TextView) terms.getView().findViewById(R.id.title_title_text)).getText().toString());
        assertEquals(settings.get().getString(R.string.agree_personal_information_text),
                ((TextView) terms.getView().findViewById(R.id.agree_description_text)).getText().toString());
        back(terms);
        assertEquals(menu, page());
    }

    private Fragment openPasswordForm(String id, String password) throws Exception {
        Fragment menu = openSettings(id, password);
        // The profile header opens the profile page, and its password row opens the form.
        menu.getView().findViewById(R.id.layout_profile_header).performClick();
        AppSession.idle();
        page().getView().findViewById(R.id.password_change_layout).performClick();
        AppSession.idle();
        // The form is the top page once both taps have been flushed.
        return page();
    }

    private static void submitPasswords(Fragment form, String old, String fresh, String confirm) {
        ((EditText) form.getView().findViewById(R.id.edit_old_password)).setText(old);
        ((EditText) form.getView().findViewById(R.id.edit_new_password)).setText(fresh);
        ((EditText) form.getView().findViewById(R.id.edit_new_password_confirm)).setText(confirm);
        // All three fields are filled before the button is clicked, which is when it reads them.
        form.getView().findViewById(R.id.change_password_button).performClick();
    }

    @Test
    public void changePasswordFromTheProfile() throws Exception {
        Fragment form = openPasswordForm("carol", "carol1234");
        submitPasswords(form, "carol1234", "Carol!2345", "Carol!2345");
        // The server record's password matching the new one marks the change as applied.
        awaitServer("carol@example.com", u -> u.optString("password").equals("Carol!2345"));
        // The form closes after the server replies, leaving the profile page on top.
        AppSession.waitFor("password form closed", () -> page() != form);
        assertTrue(page() instanceof MyProfileFragment);
    }

    @Test
    public void passwordMismatchIsRefusedHereAndAWrongCurrentPasswordByTheServer() throws Exception {
        Fragment form = openPasswordForm("carol", "carol1234");
        submitPasswords(form, "carol1234", "Carol!2345", "Carol!2346");
        // A mismatch is caught on the device, so the dialog is read straight after the click with
        // no wait.
        assertEquals(settings.get().getString(R.string.error_password_confirm), dialogText());
        submitPasswords(form, "wrong1234", "Carol!2345", "Carol!2345");
        String refusal = settings.get().getString(R.string.error_password_oldpassword);
        // A wrong current password passes the local check and is refused by the server, so the
        // test waits for the reply's dialog.
        AppSession.waitFor("refusal shown", () -> refusal.equals(dialogText()));
        assertEquals(refusal, dialogText());
        assertEquals(form, page());
        // After both refusals the server still holds the original password.
        assertEquals("carol1234", serverUser("carol@example.com").getString("password"));
    }

    @Test
    public void debugPageRegistersThePushTokenAndMailsTheLogFile() throws Exception {
        Fragment menu = openSettings("dave", "dave1234");
        tapRow(menu, 13);
        android.view.View debugPage = page().getView();
        // The static Logger flags are saved before the debug page changes them and restored in the
        // finally block below.
        boolean[] logFlags = {debug.Logger.debugEnabled, debug.Logger.consoleEnabled, debug.Logger.fileLogging,
                debug.Logger.networkEnabled, debug.Logger.verboseEnabled, debug.Logger.started};
        try {
            // The action button starts debug mode, and the state text shows it at once.
            debugPage.findViewById(R.id.debug_action_button).performClick();
            assertEquals(settings.get().getString(R.string.debug_state_started),
                    ((TextView) debugPage.findViewById(R.id.debug_state_text)).getText().toString());
            // Resend registers a push token, and the test waits until the server record has one.
            debugPage.findViewById(R.id.debug_push_action_resend).performClick();
            String token = awaitServer("dave@example.com", u -> u.has("deviceToken")).getString("deviceToken");
            String success = settings.get().getString(R.string.info_fcm_registration_successful);
            AppSession.waitFor("registration shown", () -> success.equals(dialogText()));
            assertEquals(success, dialogText());
            // The token kept locally is the same one the server received.
            assertEquals(token, app.settings2.SettingsStore.getInstance(AppSession.app()).getGcmPushId());
            // This machine has no Play services: the check stops at their own dialog, before comparing tokens.
            debugPage.findViewById(R.id.debug_push_action_check).performClick();
            AppSession.idle();
            // A dialog is showing, but it is not a message dialog.
            assertTrue(ShadowDialog.getLatestDialog().isShowing() && dialogText() == null);

            // The send button first asks for confirmation in a message dialog, and dialog_button1
            // confirms it.
            debugPage.findViewById(R.id.debug_send_button).performClick();
            AppSession.idle();
            assertEquals(settings.get().getString(R.string.debug_send_message), dialogText());
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
            AppSession.idle();
            // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
            Intent mail = org.robolectric.Shadows.shadowOf(settings.get()).getNextStartedActivity()
                    .getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            // The mailto target is read from the data URI's scheme-specific part.
            assertEquals("debug-report@mail.example", mail.getData().getSchemeSpecificPart());
            android.net.Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
            // The attached stream points to a log file that is not empty.
            assertTrue(new java.io.File(log.getPath()).length() > 0);
            // Sending the report also stops debug mode.
            assertEquals(settings.get().getString(R.string.debug_state_stopped),
                    ((TextView) debugPage.findViewById(R.id.debug_state_text)).getText().toString());
        } finally {
            debug.Logger.debugEnabled = logFlags[0];
            debug.Logger.consoleEnabled = logFlags[1];
            debug.Logger.fileLogging = logFlags[2];
            debug.Logger.networkEnabled = logFlags[3];
            debug.Logger.verboseEnabled = logFlags[4];
            debug.Logger.started = logFlags[5];
            // The file logger is stopped if it is still running, so no open log carries over.
            if (debug.Logger.getFileLogger().isStarted()) debug.Logger.getFileLogger().stop();
        }
    }

    /** A folder under the public Downloads folder (the picker's start) holding a text file and a 40x30 picture. */
    private static java.io.File downloadsFolder(String name) throws Exception {
        java.io.File folder = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS), name);
        // mkdirs fails quietly when the folder already exists, and both files are simply
        // overwritten.
        folder.mkdirs();
        // This file holds five bytes, the size that the Android 11 test asserts.
        java.nio.file.Files.write(new java.io.File(folder, "notes.txt").toPath(), "notes".getBytes());
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(folder, "photo.png"))) {
            picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return folder;
    }

    private static ActivityController<FilePickerActivity> openFilePicker() throws Exception {
        // This extra asks for multiple attachment.
        Intent start = new Intent(AppSession.app(), FilePickerActivity.class).putExtra("filepicker_activity_attach_multi", true);
        ActivityController<FilePickerActivity> picker = Robolectric.buildActivity(FilePickerActivity.class, start).setup();
        // Ten rounds of idling and 20 ms sleeps, about 200 ms in all, let the folder listing load
        // before it is used.
        for (int i = 0; i < 10; i++) {
            AppSession.idle();
            Thread.sleep(20);
        }
        return picker;
    }

    private static android.view.View tapFile(ListView list, String name) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((browser.FileEntry) list.getAdapter().getItem(i)).getName())) {
                // A ListView's children are only its visible rows, so the adapter position is
                // offset by the first visible position.
                android.view.View row = list.getChildAt(i - list.getFirstVisiblePosition());
                list.performItemClick(row, i, i);
                for (int n = 0; n < 10; n++) {
                    AppSession.idle();
                    Thread.sleep(20);
                }
                // The child is looked up again after the wait, because the click can rebind the
                // rows.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no file " + name);
    }

    @Test
    public void filePickerBrowsesFoldersWithThumbnailsAndStartsInTheLastFolder() throws Exception {
        java.io.File docs = downloadsFolder("docs");
        int sdk = android.os.Build.VERSION.SDK_INT;
        // Before Android 11 the picker is the app's own folder browser.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 29);
        try {
            ActivityController<FilePickerActivity> picker = openFilePicker();
            ListView list = picker.get().findViewById(R.id.list_view);
            // Opening the folder moves the path text to it, with a trailing slash.
            tapFile(list, "docs");
            assertEquals(docs.getPath() + "/", ((TextView) picker.get().findViewById(R.id.text_file_path)).getText().toString());
            // The third visible row is taken to be the picture. Its icon switches to CENTER_CROP
            // once the thumbnail has loaded.
            android.widget.ImageView thumbnail = list.getChildAt(2).findViewById(R.id.file_icon);
            AppSession.waitFor("thumbnail loaded", () -> thumbnail.getScaleType() == android.widget.ImageView.ScaleType.CENTER_CROP);
            assertEquals(android.widget.ImageView.ScaleType.CENTER_CROP, thumbnail.getScaleType());
            tapFile(list, "photo.png");
            // Attach finishes with RESULT_OK and the selected files as a parcelable list.
            picker.get().findViewById(R.id.btn_attach).performClick();
            org.robolectric.shadows.ShadowActivity result = org.robolectric.Shadows.shadowOf(picker.get());
            assertEquals(android.app.Activity.RESULT_OK, result.getResultCode());
            java.util.ArrayList<com.lorsatix.mthink.common.explore.FileItem> files =
                    result.getResultIntent().getParcelableArrayListExtra("filepicker_activity_attach_files");
            assertEquals(new java.io.File(docs, "photo.png").getPath(), files.get(0).path);

            // A new picker opens in the last folder used, not in Downloads.
            picker = openFilePicker();
            assertEquals(docs.getPath() + "/", ((TextView) picker.get().findViewById(R.id.text_file_path)).getText().toString());
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void filePickerOnAndroid11ReturnsTheFileTheSystemPickerChose() throws Exception {
        java.io.File notes = new java.io.File(downloadsFolder("docs"), "notes.txt");
        // SDK_INT is left as the runner sets it here, and the picker starts an
        // ACTION_OPEN_DOCUMENT request instead of its own browser.
        ActivityController<FilePickerActivity> picker = openFilePicker();
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(picker.get());
        Intent documents = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.getAction());
        // A file URI is fed back as the system picker's result.
        shadow.receiveResult(documents, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(notes)));
        assertEquals(android.app.Activity.RESULT_OK, shadow.getResultCode());
        java.util.ArrayList<com.lorsatix.mthink.common.explore.FileItem> files =
                shadow.getResultIntent().getParcelableArrayListExtra("filepicker_activity_attach_files");
        assertEquals(notes.getPath(), files.get(0).path);
        // The size is five, the byte count of the notes file written earlier.
        assertEquals(5, files.get(0).size);
        assertTrue(picker.get().isFinishing());
    }

    @Test
    public void cropImageReturnsASquareOfTheRequestedSize() throws Exception {
        java.io.File source = new java.io.File(AppSession.app().getCacheDir(), "wide.png");
        // The source is 200 by 100, so the crop has to turn a 2:1 picture into a square.
        android.graphics.Bitmap wide = android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(source)) {
            wide.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // What CropImageActivity.start(fragment, uri, size, requestCode) starts.
        Intent start = new Intent(AppSession.app(), CropImageActivity.class).putExtra("tttalk_crop_size", 64)
                .setData(android.net.Uri.fromFile(source));
        // After setup, idling lets the image load before Done is tapped.
        ActivityController<CropImageActivity> crop = Robolectric.buildActivity(CropImageActivity.class, start).setup();
        AppSession.idle();
        crop.get().findViewById(R.id.btn_done).performClick();
        AppSession.waitFor("crop done", () -> crop.get().isFinishing());
        org.robolectric.shadows.ShadowActivity result = org.robolectric.Shadows.shadowOf(crop.get());
        assertEquals(android.app.Activity.RESULT_OK, result.getResultCode());
        android.graphics.Bitmap cropped = android.graphics.BitmapFactory.decodeFile(result.getResultIntent().getData().getPath());
        // Both sides are 64, the size passed in the crop size extra.
        assertEquals(64, cropped.getWidth());
        assertEquals(64, cropped.getHeight());
    }

    /** An 80x60 picture of one colour in the app's cache folder. */
    private static java.io.File picture(String name, int color) throws Exception {
        java.io.File file = new java.io.File(AppSession.app().getCacheDir(), name);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(80, 60, android.graphics.Bitmap.Config.ARGB_8888);
        // A single solid colour per file keeps the two pictures different from each other.
        bitmap.eraseColor(color);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void awaitFrame() throws Exception {
        // Fifteen rounds of idling and 20 ms sleeps, about 300 ms, give the viewer time to lay out
        // and animate.
        for (int i = 0; i < 15; i++) {
            AppSession.idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void imageViewerSwipesToTheNextPictureAndSavesItToDownloads() throws Exception {
        // A plain host activity holds an 80 by 60 thumbnail, which stands in for the tapped
        // picture.
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        android.widget.ImageView thumbnail = new android.widget.ImageView(host);
        host.setContentView(thumbnail, new android.view.ViewGroup.LayoutParams(80, 60));
        com.lorsatix.mthink.store.TTTalkContent.FeedItem post = new com.lorsatix.mthink.store.TTTalkContent.FeedItem();
        for (int i = 0; i < 2; i++) {
            com.lorsatix.mthink.store.TTTalkContent.FeedAttachImage image = new com.lorsatix.mthink.store.TTTalkContent.FeedAttachImage();
            // The two pictures use different opaque colours.
            image.path = picture("photo" + i + ".png", i == 0 ? 0xffff0000 : 0xff0000ff).getPath();
            image.name = "photo" + i + ".png";
            image.width = 80;
            image.height = 60;
            post.addMedia(image);
        }
        // The first picture's bitmap serves as the cached image the viewer opens from.
        android.graphics.Bitmap shown = android.graphics.BitmapFactory.decodeFile(post.getAttachImages().get(0).path);
        com.lorsatix.mthink.common.ImageViewer viewer = com.lorsatix.mthink.common.ImageViewer.getInstance();
        try {
            // What the feed detail does when a post's picture is tapped.
            viewer.attach(host);
            // The provider returns the same thumbnail and bitmap for every item.
            viewer.openFromPost(thumbnail, shown, post, post.getAttachImages().get(0), new com.lorsatix.mthink.common.ImageViewer.ImageProvider() {
                @Override
                public android.widget.ImageView getImageView(com.lorsatix.mthink.common.ImageViewer.PhotoItem item) {
                    return thumbnail;
                }

                @Override
                public android.graphics.Bitmap getCachedBitmap(com.lorsatix.mthink.common.ImageViewer.PhotoItem item) {
                    return shown;
                }
            });
            awaitFrame();
            android.view.View window = findViewerWindow(host);
            TextView title = window.findViewById(R.id.title_title_text);
            // The title counts the picture shown out of all pictures, starting at the first.
            assertEquals("1/2", title.getText().toString());

            long t = android.os.SystemClock.uptimeMillis();
            // The swipe goes left from x 300 to x 0 at y 200. Moves at x 280, 240 and on down to 0
            // are stamped t+20 to t+300, and the up comes at t+320.
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 300, 200, 0));
            for (int x = 280; x >= 0; x -= 40) {
                window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300 - x, android.view.MotionEvent.ACTION_MOVE, x, 200, 0));
            }
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 320, android.view.MotionEvent.ACTION_UP, 0, 200, 0));
            awaitFrame();
            // The slide ends on the next frame the window draws.
            window.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888)));
            // After the swipe and the draw, the second picture is current.
            assertEquals("2/2", title.getText().toString());

            // The right title button saves the current picture to Downloads under its own name.
            window.findViewById(R.id.title_right_button).performClick();
            java.io.File saved = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS), "photo1.png");
            AppSession.waitFor("toast shown", () -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
            assertEquals(host.getString(R.string.download_success_message), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            // The saved file decodes at the source width of 80.
            assertEquals(80, android.graphics.BitmapFactory.decodeFile(saved.getPath()).getWidth());
            // The first broadcast asks the media scanner to index the saved file.
            Intent scan = org.robolectric.Shadows.shadowOf(AppSession.app()).getBroadcastIntents().get(0);
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
            assertEquals(saved.getPath(), scan.getData().getPath());
        } finally {
            // The viewer comes from getInstance and was attached to this host, so it is released
            // even when an assertion fails.
            viewer.release();
        }
    }

    /** The viewer's own window (added to the window manager over the host). */
    private static android.view.View findViewerWindow(android.app.Activity host) {
        android.view.WindowManager windows = (android.view.WindowManager) host.getSystemService(android.content.Context.WINDOW_SERVICE);
        // Robolectric's window manager shadow lists every root view added. The viewer's root is
        // recognised by its photo date view.
        for (android.view.View root : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews()) {
            if (root.findViewById(R.id.photo_date_text) != null) return root;
        }
        throw new AssertionError("the viewer has no window");
    }

    private static String keys(JSONObject o) {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Names are collected in the order keys() yields them, which the callers' list comparisons
        // depend on.
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) names.add(it.next());
        return names.toString();
    }
}
