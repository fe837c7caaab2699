package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorsatix.mthink.AppSession;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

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
        Robolectric.buildActivity(TTTalkMainSplash.class).setup();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.edit_user_id)).setText(id);
        ((EditText) login.findViewById(R.id.edit_user_password)).setText(id + "1234");
        ((CheckBox) login.findViewById(R.id.chk_agree_personal)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.chk_agree_service)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        AppSession.awaitStartedActivity();
    }

    /** Runs the looper until the condition holds; fails after 10 s. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            AppSession.idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void groupListShowsMyGroupsAsListAndGridAndSavesANewOrder() throws Exception {
        logIn("bob");
        Intent intent = new Intent(AppSession.app(), GroupActivity.class).putExtra("tttalk_fragment_group_type", 20);
        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
        ViewGroup container = activity.findViewById(R.id.group_list_container);
        await("list shown", () -> container.getChildCount() > 0 && texts(container).contains("Capstone Project"));
        assertTrue(container.getChildAt(0) instanceof ListView);
        activity.findViewById(R.id.btn_tab_gridview).performClick();
        assertTrue(container.getChildAt(0) instanceof GridView);
        assertEquals(2, ((GridView) container.getChildAt(0)).getAdapter().getCount());

        activity.findViewById(R.id.title_right_button).performClick(); // edit: back to the list, rows draggable
        ListView list = (ListView) container.getChildAt(0);
        Field drop = com.mobeta.android.dslv.DragSortListView.class.getDeclaredField("mDropListener");
        drop.setAccessible(true);
        ((com.mobeta.android.dslv.DragSortListView.DropListener) drop.get(list)).drop(0, 1);
        activity.findViewById(R.id.title_right_button).performClick(); // done: the order is stored
        assertEquals("Reading Club", TTTalkContent.ContentStore.getInstance().getGroups(20).get(0).name);
    }

    /** Picks the row of the open action menu (popup) with the text. */
    static void pickMenu(String text) {
        PopupWindow popup = shadowOf(AppSession.app()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                AppSession.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    static GroupActivity openGroup(String groupId) {
        Intent intent = new Intent(AppSession.app(), GroupActivity.class)
                .putExtra("group_launch_group", 0).putExtra("tttalk_fragment_group_id", groupId);
        return Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
    }

    static String started() {
        Intent next = shadowOf(AppSession.app()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void groupHubOpensEachOfItsEntries() throws Exception {
        logIn("bob");
        GroupActivity activity = openGroup("G200");
        TextView title = activity.findViewById(R.id.title_title_text);
        assertEquals("Capstone Project", title.getText().toString());
        View more = activity.findViewById(R.id.title_right_button);
        String[][] entries = {
                {AppSession.app().getString(R.string.main_title_chat), ChattActivity.class.getName()},
                {AppSession.app().getString(R.string.side_menu_poll), PollActivity.class.getName()},
                {AppSession.app().getString(R.string.feed_list_menu_hashtag), FeedHashTagActivity.class.getName()}};
        for (String[] entry : entries) {
            more.performClick();
            pickMenu(entry[0]);
            assertEquals(entry[0], entry[1], started());
        }
        more.performClick();
        pickMenu(AppSession.app().getString(R.string.search_tab_calendar));
        assertTrue(page(activity, CalendarFragment.class) != null);
        activity.onBackPressed();

        more.performClick();
        pickMenu(AppSession.app().getString(R.string.main_title_member)); // joins: loads the members first
        await("member page", () -> page(activity, MemberListFragment.class) != null);
        activity.onBackPressed();
        AppSession.idle();
        more.performClick();
        pickMenu(AppSession.app().getString(R.string.settings_title));
        assertEquals(SettingsActivity.class.getName(), started());
    }
}
