/*
 * Drives the main screen after a real login through the splash. The tests check that each tab
 * shows its title and the rows the sync stored, and that the side menu lists the synced rows and
 * starts the right screen for each. They also check that tabs follow FeatureConfig's active order
 * and that a menu section stops at its Preferences count. The helpers at the bottom are shared:
 * logIn returns the intent the splash starts, open builds the main activity from it, and openMenu
 * opens the drawer. page, position and click then find fragments and rows by visible text.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorsatix.mthink.AppSession;
import static com.lorsatix.mthink.AppSession.await;
import static com.lorsatix.mthink.AppSession.texts;
import com.lorsatix.mthink.hywu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import app.settings2.FeatureConfig;
import app.settings2.Preferences;

/** The main screen after the post-login sync: its tabs (J06) and its side menu (J07). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class MainScreenJobsTest {
    @Before
    public void start() throws Exception {
        AppSession.start();
    }

    @After
    public void reset() {
        AppSession.reset();
    }

    @Test
    public void mainScreenShowsATabPerFeatureWithWhatTheSyncStored() throws Exception {
        TTTalkMainActivity main = open(logIn());
        ViewGroup tabBar = main.findViewById(R.id.layout_tab_bar);
        TextView title = main.findViewById(R.id.layout_title).findViewById(R.id.title_title_text);
        int[] titles = {R.string.main_title_feed, R.string.main_title_chat, R.string.main_title_alert,
                R.string.main_title_calendar, R.string.main_title_member, R.string.main_title_dashboard};
        // The alert rows are the notification test's job; calendar rows depend on today's date; the
        // dashboard page is the web test's.
        String[] rows = {"Welcome to the CS Department group!", "CS Department", null, null, "Dave Choi", null};
        // One tab-bar child per expected title, so an extra or missing tab fails here before any
        // tab is clicked.
        assertEquals(titles.length, tabBar.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            // A click only posts work, so idle runs the main looper until the pager and title have
            // caught up before the title is read.
            tabBar.getChildAt(i).performClick();
            AppSession.idle();
            assertEquals(main.getString(titles[i]), title.getText().toString());
            // await waits until the page's views show the row text; a null entry skips the row
            // check but the title is still checked.
            if (rows[i] != null) await(page(main, i).getView(), rows[i]);
        }
    }

    @Test
    public void sideMenuListsTheSyncedGroupsChannelsAndMenusAndOpensTheirScreens() throws Exception {
        TTTalkMainActivity main = open(logIn());
        ListView menu = openMenu(main);
        for (String row : new String[]{"CS Department", "Capstone Project", "Campus News", "Library", "Academic Notices", "Course Portal"}) {
            // Each await waits for its row to appear, because the menu fills from the synced data
            // rather than at once.
            await(menu, row);
        }
        // The tenant's section names, from the login's custOpts, head the notice and link blocks.
        assertTrue(await(menu, "Course Portal").containsAll(Arrays.asList("Notices", "Links")));

        click(menu, "CS Department");
        // Each click is checked against the next started intent before the next click, so each
        // intent is matched to the row that started it.
        Intent group = AppSession.awaitStartedActivity();
        assertEquals(GroupActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("G100", group.getStringExtra("tttalk_fragment_group_id"));

        click(menu, "Academic Notices");
        Intent notices = AppSession.awaitStartedActivity();
        assertEquals(NoticeActivity.class.getName(), notices.getComponent().getClassName());
        assertEquals("G001", notices.getStringExtra("tttalk_fragment_notice_category"));

        click(menu, "Course Portal");
        Intent link = AppSession.awaitStartedActivity();
        assertEquals(TTTalkWebview.class.getName(), link.getComponent().getClassName());
        assertEquals("https://portal.campus.example/", link.getStringExtra("EXTRA_WEBVIEW_URL"));

        click(menu, main.getString(R.string.settings_title));
        assertEquals(SettingsActivity.class.getName(), AppSession.awaitStartedActivity().getComponent().getClassName());

        // A channel row shows the channel's feeds in the feed tab.
        click(menu, "Campus News");
        ArrayList<String> shown = await(page(main, 0).getView(), "Open campus day is on the 20th.");
        // The group's welcome feed must be gone, which shows the feed tab was filtered to the
        // channel rather than having channel feeds added to it.
        assertFalse(shown.contains("Welcome to the CS Department group! #welcome"));
        assertEquals("Campus News", ((TextView) main.findViewById(R.id.layout_title).findViewById(R.id.title_title_text)).getText().toString());
    }

    /** Tabs follow FeatureConfig's active order, skip what is no tab, and map order indexes to their tab. */
    @Test
    public void tabsFollowTheActiveFeatureOrder() throws Exception {
        // getActiveOrder hands back the live list, so changing it changes what the activity reads;
        // the copy lets finally restore the real order for later tests.
        ArrayList<Integer> order = FeatureConfig.getInstance().getActiveOrder();
        ArrayList<Integer> saved = new ArrayList<>(order);
        try {
            order.clear();
            // Four order indexes give only three pages: 8 yields no tab, so 4, 2 and 0 become
            // pages 0, 1 and 2.
            order.addAll(Arrays.asList(4, 8, 2, 0));
            // The alert action intent makes the activity start on the alert tab, which the
            // assertion on getCurrentItem below checks.
            TTTalkMainActivity main = Robolectric.buildActivity(TTTalkMainActivity.class,
                    new Intent("com.lorsatix.mthink.noti.action.ALERT")).setup().get();
            ViewPager pager = main.findViewById(R.id.pager);
            assertEquals(3, pager.getAdapter().getCount());
            assertTrue(page(main, 0) instanceof MemberListFragment);
            assertTrue(page(main, 1) instanceof NotificationFragment);
            assertTrue(page(main, 2) instanceof FeedListFragment);
            // A notification intent selects the alert tab; an order index selects its feature's tab.
            assertEquals(1, pager.getCurrentItem());
            // indexOfOrder(0) maps order index 0 to its pager position, here 2, because 0 came
            // last in the order.
            main.setCurrentTab(FeatureConfig.getInstance().indexOfOrder(0));
            assertEquals(2, pager.getCurrentItem());
        } finally {
            order.clear();
            order.addAll(saved);
        }
    }

    /** A side-menu section lists no more rows than the count kept in Preferences, then "show all". */
    @Test
    public void sideMenuSectionStopsAtItsCountAndShowAllOpensTheFullList() throws Exception {
        Intent next = logIn();
        Preferences prefs = Preferences.getInstance(AppSession.app());
        SharedPreferences.Editor editor = prefs.edit();
        // The channel limit of one is stored before the main screen is built, so the side menu
        // already has it when it fills.
        prefs.setSideMenuChannelCount(editor, 1);
        editor.commit();
        ListView menu = openMenu(open(next));
        ArrayList<String> rows = await(menu, "Campus News");
        // Library follows Campus News among the channels, so the limit of one leaves it out.
        assertFalse(rows.contains("Library"));

        // The channel section's "show all" row is the one after its last channel.
        int channel = position(menu, "Campus News");
        // getChildAt takes a visible-child index, so the adapter position channel + 1 is shifted
        // by getFirstVisiblePosition.
        menu.performItemClick(menu.getChildAt(channel + 1 - menu.getFirstVisiblePosition()), channel + 1, 0);
        assertEquals(ChannelActivity.class.getName(), AppSession.awaitStartedActivity().getComponent().getClassName());
    }

    /** Logs in as alice from the splash; returns the intent of the screen the splash starts. */
    private static Intent logIn() throws Exception {
        Intent next = AppSession.logIn("alice", "alice1234");
        assertEquals(TTTalkMainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static TTTalkMainActivity open(Intent intent) {
        return Robolectric.buildActivity(TTTalkMainActivity.class, intent).setup().get();
    }

    /** Opens the drawer with the title's menu button; returns the side menu's list. */
    private static ListView openMenu(TTTalkMainActivity main) {
        // The title bar's left button is the one that opens the drawer; idle lets the drawer and
        // its list lay out.
        main.findViewById(R.id.layout_title).findViewById(R.id.title_left_button).performClick();
        AppSession.idle();
        return main.findViewById(R.id.menu_list);
    }

    /** The tab page at a pager position. */
    private static Fragment page(TTTalkMainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.pager);
        // Matches the tag FragmentPagerAdapter gives its pages by default; the result is null for
        // a position whose page was never created.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    /** Adapter position of the list row showing text. */
    private static int position(ListView list, String text) {
        // Only laid-out children are searched, so a row scrolled out of view raises the
        // AssertionError; the tall screen set in Config lets the menu lay out many rows at once.
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<String> shown = new ArrayList<>();
            texts(list.getChildAt(i), shown);
            // startsWith lets a row match when its text goes on past the label, and the first
            // matching row from the top wins.
            for (String s : shown) if (s.startsWith(text)) return list.getFirstVisiblePosition() + i;
        }
        throw new AssertionError("no row '" + text + "'");
    }

    private static void click(ListView list, String text) {
        int position = position(list, text);
        // Turns the adapter position back into a child index for the view argument, then idles so
        // the click's effects are done before the caller checks them.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        AppSession.idle();
    }
}
