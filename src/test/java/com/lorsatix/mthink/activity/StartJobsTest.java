/*
 * Drives the app's start-up flows end to end under Robolectric: login through the splash dialog,
 * launch with a stored session, logout, locale change, a login held on another device, and an
 * outdated build. Each test begins with AppSession.start() and ends with reset(), which also
 * destroys every splash built through splash(), so splashes must be built through that helper for
 * the cleanup to reach them. Tests that wait on background work idle the main looper through
 * AppSession, await the next started activity, or poll with awaitDialogAfter for a new dialog. The
 * server address comes from the mthink.server.url system property, which one test swaps out for a
 * while.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsatix.mthink.AppSession;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.profile.ActivityLifecycleManager;
import app.settings.AppConfig;
import app.settings2.ScreenNavigator;
import app.settings2.SettingsStore;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    @Before
    public void start() throws Exception {
        AppSession.start();
    }

    @After
    public void reset() {
        // a finished splash is destroyed by the system; here by hand, so its sync listener goes
        for (ActivityController<TTTalkMainSplash> splash : splashes) splash.destroy();
        // Clearing after destroying means that when reset runs a second time, as switchDevice does
        // partway through a test, the same controllers are not destroyed twice.
        splashes.clear();
        AppSession.reset();
    }

    /** The app as on another device: screens closed, state reset, another ANDROID_ID. */
    private void switchDevice(String androidId) {
        // Because this reuses reset, every splash built so far is destroyed and the session is
        // cleared before the new id is written.
        reset();
        // The id is written after the reset, so the next splash built reads it as this device's
        // id.
        Settings.Secure.putString(AppSession.app().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /**
     * Holds the controllers for the current test only; reset empties it.
     */
    private final List<ActivityController<TTTalkMainSplash>> splashes = new ArrayList<>();

    private TTTalkMainSplash splash(Intent intent) {
        // setup() takes the activity through create, start and resume, so its start-up work has
        // begun when this returns.
        ActivityController<TTTalkMainSplash> splash = Robolectric.buildActivity(TTTalkMainSplash.class, intent).setup();
        splashes.add(splash);
        return splash.get();
    }

    private TTTalkMainSplash splash() {
        return splash(null);
    }

    /** Runs the main looper until a dialog other than the given one is the latest; fails after 10 s. */
    private static Dialog awaitDialogAfter(Dialog previous) throws InterruptedException {
        // 100 rounds of idling plus a 50 ms sleep make up the roughly 10 s limit; the sleep gives
        // background threads time to post their results before the next idle.
        for (int i = 0; i < 100; i++) {
            Dialog latest = ShadowDialog.getLatestDialog();
            // The identity check skips the dialog that was already showing, such as the login
            // dialog while the server's answer has not arrived yet; a null or dismissed dialog
            // keeps the loop waiting.
            if (latest != previous && latest != null && latest.isShowing()) return latest;
            AppSession.idle();
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }

    private static String message(Dialog dialog) {
        // The dialog must contain dialog_message_text; otherwise findViewById returns null and
        // getText throws.
        return ((TextView) dialog.findViewById(R.id.dialog_message_text)).getText().toString();
    }

    /**
     * The ANDROID_ID the device-switch test returns to after acting as the other device.
     */
    private static final String DEVICE = "a1b2c3d4e5f60718";

    private static SharedPreferences prefs() {
        // The device-switch test takes a snapshot of this file and later writes it back, carrying
        // one device's stored session over to a relaunch.
        return AppSession.app().getSharedPreferences("TTTalkSettingPreferences", Context.MODE_PRIVATE);
    }

    /**
     * The tenant's settings with the notice-only mode (option 4) on: the mode whose settings menu
     * has the logout row (the other modes log out from the side menu).
     */
    private static void noticeOnlyMode() {
        // The current settings are captured before they are replaced, so the proxy can forward
        // calls to them.
        ScreenNavigator tenant = TTTalkApplication.AppSettingsProvider.getAppSettings();
        // Only isOptionAllowed(4) is answered with true. Every other call, including
        // isOptionAllowed with any other number, goes to the captured settings.
        TTTalkApplication.appSettings = (ScreenNavigator) Proxy.newProxyInstance(ScreenNavigator.class.getClassLoader(),
                new Class<?>[]{ScreenNavigator.class},
                (proxy, m, a) -> "isOptionAllowed".equals(m.getName()) && (Integer) a[0] == 4 ? Boolean.TRUE : m.invoke(tenant, a));
    }

    private static String string(int id) {
        return AppSession.app().getString(id);
    }

    @Test
    public void logInWithBothAgreementsOpensTheMainScreen() throws Exception {
        // logIn returns the intent of the activity started after the login succeeds.
        Intent next = AppSession.logIn("alice", "alice1234");
        assertEquals(TTTalkMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppConfig.DeviceInfo.hasCredentials());
    }

    @Test
    public void launchWithAStoredSessionSyncsAndOpensTheMainScreenWithBadgeCounts() throws Exception {
        AppSession.logIn("alice", "alice1234");
        AppConfig.BadgeCounter counter = AppConfig.BadgeCounter.getInstance();
        // Setting both counts to -1 lets the assertion below prove that the sync wrote them, since
        // any count taken from the server is at least 0.
        counter.setFollowCount(-1);
        counter.setLikeCount(-1);

        TTTalkMainSplash splash = splash();
        Intent next = AppSession.awaitStartedActivity();
        assertEquals(TTTalkMainActivity.class.getName(), next.getComponent().getClassName());
        // the counts come from the server (other jobs may have read alice's notices on the shared server)
        assertTrue(counter.getFollowCount() >= 0 && counter.getLikeCount() >= 0);
        // After starting the main screen, the splash finishes itself.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchWhileTheServerIsUnreachableGoesOnWithTheCacheOfTheLastSync() throws Exception {
        AppSession.logIn("alice", "alice1234");
        String server = System.getProperty("mthink.server.url");
        // Binding to port 0 gets a free port from the system. Closing the socket at the end of the
        // try block leaves nothing listening there, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("mthink.server.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            splash();
            assertEquals(TTTalkMainActivity.class.getName(), AppSession.awaitStartedActivity().getComponent().getClassName());
        } finally {
            // The finally block restores the property so later tests in the same JVM reach the
            // real server, even if the assertion fails.
            System.setProperty("mthink.server.url", server);
        }
    }

    @Test
    public void findPasswordOpensTheWebPageInTheBrowser() {
        TTTalkMainSplash splash = splash();
        splash.findViewById(R.id.btn_find_passwd).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The browser link is built from the same server property the app uses.
        assertEquals(System.getProperty("mthink.server.url") + "/web/#/findPasswd", next.getDataString());
    }

    @Test
    public void logOutFromTheSettingsMenuEndsTheSessionAndReturnsToTheSplash() throws Exception {
        AppSession.logIn("alice", "alice1234");
        noticeOnlyMode();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AdapterView<?> list = settings.findViewById(R.id.list_view);
        // Stays -1 when no row matches; the loop otherwise keeps the last matching index.
        int logout = -1;
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ChatRequests.PagedRequest && ((ChatRequests.PagedRequest) item).limit == 15) logout = i;
        }
        assertTrue("logout row " + list.getCount(), logout >= 0);
        // This file is created in external storage before logout, and the last assertion checks
        // that logout leaves it in place.
        File usersFile = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        usersFile.getParentFile().mkdirs();
        usersFile.createNewFile();
        list.performItemClick(null, logout, 0);
        // The confirmation dialog is read right away without waiting, because the click shows it
        // at once.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_button1).performClick();
        Intent next = AppSession.awaitStartedActivity();
        assertEquals(TTTalkMainSplash.class.getName(), next.getComponent().getClassName());
        assertFalse(AppConfig.DeviceInfo.hasCredentials());
        assertTrue("the user's own files stay", usersFile.exists());
    }

    @Test
    public void localeChangeShowsANoticeAndRestartsAtTheLogin() throws Exception {
        AppSession.app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Idling delivers the broadcast to its receiver, so the toast exists before it is read.
        AppSession.idle();
        assertEquals(string(R.string.info_change_locale), ShadowToast.getTextOfLatestToast());
        Intent next = AppSession.awaitStartedActivity();
        assertEquals(TTTalkMainSplash.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginDialogRefusesMissingAgreementsAndAWrongPassword() throws Exception {
        splash();
        // With no stored session, the splash shows the login dialog at once.
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.edit_user_id)).setText("alice");
        ((EditText) login.findViewById(R.id.edit_user_password)).setText("alice1234");
        login.findViewById(R.id.btn_login).performClick();
        // The agreement checks fail before any network call is made, so the error dialog is
        // already the latest one.
        assertEquals(string(R.string.error_agree_personal_information_use), message(ShadowDialog.getLatestDialog()));

        // the agreement dialog's "agree" checks the box it was opened for
        login.findViewById(R.id.btn_personal_agreement).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        assertTrue(((CheckBox) login.findViewById(R.id.chk_agree_personal)).isChecked());
        login.findViewById(R.id.btn_login).performClick();
        // With the personal agreement now checked, the next refusal is for the service agreement.
        assertEquals(string(R.string.error_agree_service), message(ShadowDialog.getLatestDialog()));

        // the service agreement dialog shows the tenant's terms
        login.findViewById(R.id.btn_service_agreement).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.agree_service_text), ((TextView) terms.findViewById(R.id.agree_description_text)).getText().toString());
        terms.findViewById(R.id.btn_agree).performClick();
        ((EditText) login.findViewById(R.id.edit_user_password)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The server checks the password, so its answer arrives asynchronously. Passing the
        // current latest dialog makes the wait skip it and return the server's error.
        Dialog error = awaitDialogAfter(ShadowDialog.getLatestDialog());
        assertEquals(string(R.string.error_network_invalid_id_or_password), message(error));
        assertFalse(AppConfig.DeviceInfo.hasCredentials());
    }

    @Test
    public void loginHeldOnAnotherDeviceIsForcedAfterConfirmingAndTheOtherDeviceIsSentBackToTheLogin() throws Exception {
        // carol signs in (forced) on another device
        switchDevice("0f0e0d0c0b0a0908");
        TTTalkMainSplash other = splash();
        other.userName = "carol";
        other.password = "carol1234";
        other.loginWithUserId("carol");
        // Waiting for the main screen ensures the login has stored carol's session in the
        // preferences before the snapshot is taken.
        AppSession.awaitStartedActivity();
        // The values are copied into a HashMap so the snapshot survives the reset done by
        // switchDevice.
        Map<String, ?> otherDevice = new HashMap<>(prefs().getAll());

        switchDevice(DEVICE);
        splash();
        // The dialog returned by submitLogin is the one to skip, so the wait returns the server's
        // reply to this login.
        Dialog confirm = awaitDialogAfter(AppSession.submitLogin("carol", "carol1234"));
        assertEquals(string(R.string.error_network_device_already_registed), message(confirm));
        // Confirming here forces the login on this device.
        confirm.findViewById(R.id.dialog_button1).performClick();
        assertEquals(TTTalkMainActivity.class.getName(), AppSession.awaitStartedActivity().getComponent().getClassName());

        // the other device, launched with its stored session, is sent back to the splash with 40108
        switchDevice("0f0e0d0c0b0a0908");
        SharedPreferences.Editor editor = prefs().edit();
        // Each value is written back with the putter that matches its runtime type; anything that
        // is not a Long, Integer or Boolean is cast to String.
        for (Map.Entry<String, ?> e : otherDevice.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
            else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
            else editor.putString(e.getKey(), (String) v);
        }
        // commit() writes synchronously, so the values are in place before the next splash starts.
        editor.commit();
        // The store instance is released so the next splash gets one built over the restored
        // preferences.
        SettingsStore.getInstance(AppSession.app()).releaseInstance();
        splash();
        Intent restart = AppSession.awaitStartedActivity();
        // getIntExtra falls back to 0 when the extra is absent, so a missing code fails here, and
        // the failure message shows the whole intent.
        assertEquals(restart.toString(), 40108, restart.getIntExtra(TTTalkMainSplash.LAUNCH_ERROR_EXTRA, 0));
        // Relaunching with the restart intent brings the splash up with the error code as its
        // launch extra.
        splash(restart);
        assertFalse(AppConfig.DeviceInfo.hasCredentials());
        Dialog why = awaitDialogAfter(ShadowDialog.getLatestDialog());
        assertEquals(string(R.string.error_network_device_other_login), message(why));
    }

    @Test
    public void anOutdatedAppIsSentToTheUpdateLinkAndTheSplashCloses() throws Exception {
        // a fresh start (no other screens) of a build older than the customer's minimum (seed: 1)
        ActivityLifecycleManager.getInstance().killAllTasks();
        // The installed package's versionCode is lowered to 0 so the build counts as older than
        // the minimum.
        shadowOf(AppSession.app().getPackageManager()).getInternalMutablePackageInfo(AppSession.app().getPackageName()).versionCode = 0;
        TTTalkMainSplash splash = splash();
        Dialog link = awaitDialogAfter(AppSession.submitLogin("alice", "alice1234"));
        assertEquals(string(R.string.error_app_ver_update_notice), message(link));
        link.findViewById(R.id.dialog_button1).performClick();
        // The link opens the market page for this app's package.
        assertEquals("market://details?id=com.lorsatix.mthink.hywu", AppSession.awaitStartedActivity().getDataString());
        assertTrue(splash.isFinishing());
        // The outdated build never gets as far as storing a session.
        assertFalse(AppConfig.DeviceInfo.hasCredentials());
    }
}
