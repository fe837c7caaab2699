/*
 * Smoke-tests that the two entry screens build and resume under Robolectric. The splash must show
 * its loading layout and a login dialog. The main activity must build with one tab-bar child per
 * pager page. AppSession.start and AppSession.reset bracket each test, so session state from one
 * test never reaches the next.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.viewpager.widget.ViewPager;

import com.lorsatix.mthink.hywu.DatabankApplication;
import com.lorsatix.mthink.hywu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void start() throws Exception {
        com.lorsatix.mthink.AppSession.start();
    }

    @After
    public void reset() {
        com.lorsatix.mthink.AppSession.reset();
    }

    @Test
    public void splashBuildsAndResumesWithTheLoginDialog() {
        // Confirms Robolectric created the app's own application class, so a later failure cannot
        // come from a default Application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof DatabankApplication);
        ActivityController<TTTalkMainSplash> splash = Robolectric.buildActivity(TTTalkMainSplash.class).setup();
        assertTrue(splash.get().findViewById(R.id.layout_loading_state) != null);
        // getLatestDialog returns the last dialog shown in this test, which here is the login
        // dialog the splash opened during setup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.btn_login) != null);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void mainActivityBuildsAndResumesWithItsTabs() {
        ActivityController<TTTalkMainActivity> main = Robolectric.buildActivity(TTTalkMainActivity.class).setup();
        ViewPager pager = main.get().findViewById(R.id.pager);
        assertTrue(pager.getAdapter().getCount() > 0);
        // Each pager page needs exactly one tab button, so the adapter count and the tab bar's
        // child count must agree.
        assertEquals(pager.getAdapter().getCount(), ((android.view.ViewGroup) main.get().findViewById(R.id.layout_tab_bar)).getChildCount());
        main.pause().stop().destroy(); // its side menu stops hearing the connection (it has no signed-in user)
    }
}
