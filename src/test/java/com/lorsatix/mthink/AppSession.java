/*
 * Helpers the app's job tests call around each test: start() brings up Host and sets the device
 * id, reset() tears down what a test left behind, and logIn and submitLogin drive the splash's
 * login dialog. The waiting helpers share one pattern: up to 100 rounds, each advancing the paused
 * main looper's clock by 100 ms with idle() and sleeping 50 ms of real time so work on other
 * threads can finish, then an AssertionError. texts and await read what is on screen by walking
 * visible text views.
 */
package com.lorsatix.mthink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsatix.mthink.activity.TTTalkMainSplash;
import com.lorsatix.mthink.hywu.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.profile.ActivityLifecycleManager;
import app.settings.AppConfig;
import chat.ChatRepository;
import server.Host;

/**
 * What the job tests share: the backend stand-in and broker on loopback, a device id, and the
 * app's own log-out reset between tests (the app's singletons outlive a Robolectric test the way
 * they outlive a screen, not a process).
 */
public final class AppSession {
    private AppSession() {
    }

    /** Starts the stand-in server and the broker once and gives the device an ANDROID_ID. */
    public static void start() throws Exception {
        Host.start();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** The log-out reset of the app (AppConfig.DeviceInfo.resetAppState), its screens destroyed and the chat session closed. */
    public static void reset() {
        // The screens still open are destroyed, as the process would end them.
        ActivityLifecycleManager screens = ActivityLifecycleManager.getInstance();
        // The loop ends only when removeTask has taken every screen off the manager's list.
        while (screens.hasTasks()) {
            Activity screen = screens.getTopActivity();
            // Every tracked screen must be a TTTalkActivity, or this cast throws.
            screens.removeTask((com.lorsatix.mthink.activity.TTTalkActivity) screen);
            // performDestroy is called through reflection only for screens not yet destroyed, so a
            // screen a test already destroyed is not destroyed twice.
            if (!screen.isDestroyed()) ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performDestroy");
        }
        // Order is screens first, then the chat connection, then the app state last.
        ChatRepository.getInstance(app()).disconnect();
        AppConfig.DeviceInfo.resetAppState();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Logs in from a new splash's login dialog (both agreements checked) and returns the intent of
     * the screen it starts. The splash has finished then; it is destroyed, as the system would, so
     * its sync listener hears no later sync.
     */
    public static Intent logIn(String id, String password) throws InterruptedException {
        // setup() runs the splash through create, start and resume, so its login dialog is showing
        // for submitLogin.
        ActivityController<TTTalkMainSplash> splash = Robolectric.buildActivity(TTTalkMainSplash.class).setup();
        submitLogin(id, password);
        Intent next = awaitStartedActivity();
        // Destroyed only after the next screen has started, in the order the system would use.
        splash.pause().stop().destroy();
        return next;
    }

    /** Fills the splash's login dialog (both agreements checked), taps log in and returns the dialog. */
    public static Dialog submitLogin(String id, String password) {
        // Relies on the login dialog being the most recently shown dialog; any dialog shown after
        // it would be found instead and its views would be null.
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.edit_user_id)).setText(id);
        ((EditText) login.findViewById(R.id.edit_user_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.chk_agree_personal)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.chk_agree_service)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Runs the main looper, with its delayed tasks, until the app starts a screen; fails after 10 s. */
    public static Intent awaitStartedActivity() throws InterruptedException {
        // 100 rounds of 100 ms looper time each give the 10 s limit.
        for (int i = 0; i < 100; i++) {
            // Checked before idling, so a screen already started returns at once; Robolectric
            // hands each started intent out only once.
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) return next;
            idle();
            // Real time for threads outside the looper, such as HTTP, to finish before the next
            // round.
            Thread.sleep(50);
        }
        throw new AssertionError("no screen started");
    }

    /** Runs the main looper for 100 ms of its clock, so posted and delayed work runs. */
    public static void idle() {
        // The main looper is paused under Robolectric; this advances its clock and runs everything
        // due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the looper (and lets HTTP answer) until the condition holds; fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) return;
            idle();
            Thread.sleep(50);
        }
        throw new AssertionError("not reached: " + what);
    }

    /** Texts of the shown text views under a view. */
    public static void texts(View view, List<String> into) {
        // Any view not VISIBLE, INVISIBLE or GONE, hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Checked first, so TextView subclasses such as Button and EditText count as text.
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
    }

    /** Runs the looper until a shown text under the view contains text; returns the texts shown. */
    public static ArrayList<String> await(View view, String text) throws InterruptedException {
        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            idle();
            // Cleared each round, so the list holds only the texts shown after the latest idle.
            shown.clear();
            texts(view, shown);
            for (String s : shown) if (s.contains(text)) return shown;
            Thread.sleep(50);
        }
        // The failure message carries the texts from the last round.
        throw new AssertionError("'" + text + "' not shown in " + shown);
    }
}
