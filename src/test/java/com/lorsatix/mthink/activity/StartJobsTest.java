package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorsatix.mthink.hywu.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.Host;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    @Before
    public void startHost() throws Exception {
        Host.start();
        // A device has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** Runs the main looper until the app starts a screen, or fails after a few seconds. */
    static Intent awaitStartedActivity() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        throw new AssertionError("no screen started");
    }

    @Test
    public void logInWithBothAgreementsOpensTheMainScreen() throws Exception {
        TTTalkMainSplash splash = Robolectric.buildActivity(TTTalkMainSplash.class).setup().get();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.edit_user_id)).setText("alice");
        ((EditText) login.findViewById(R.id.edit_user_password)).setText("alice1234");
        ((CheckBox) login.findViewById(R.id.chk_agree_personal)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.chk_agree_service)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        Intent next = awaitStartedActivity();
        assertEquals(TTTalkMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
