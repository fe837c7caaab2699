package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorsatix.mthink.AppSession;
import com.lorsatix.mthink.hywu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    @Before
    public void start() throws Exception {
        AppSession.start();
    }

    @After
    public void reset() {
        AppSession.reset();
    }

    @Test
    public void logInWithBothAgreementsOpensTheMainScreen() throws Exception {
        Robolectric.buildActivity(TTTalkMainSplash.class).setup();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.edit_user_id)).setText("alice");
        ((EditText) login.findViewById(R.id.edit_user_password)).setText("alice1234");
        ((CheckBox) login.findViewById(R.id.chk_agree_personal)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.chk_agree_service)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        Intent next = AppSession.awaitStartedActivity();
        assertEquals(TTTalkMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
