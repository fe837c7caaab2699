/*
 * Robolectric tests, on a tall 360x2000dp screen, for the calendar tab, the map place picker, the
 * search screen and the channel list. Each test starts an AppSession and resets it afterwards.
 * Most tests log in through the splash dialog, build the activity the resulting intent names, and
 * drive its views, polling with await or waitFor until background work shows results. The helpers
 * find pager pages by the pager adapter's fragment tag and other fragments by type, click list
 * rows by their shown text, and wait for a dialog showing given text. Tests that change the shared
 * FeatureConfig tab order or server channel records put them back in finally blocks, so later
 * tests see them unchanged.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.MapFragment;
import com.lorsatix.mthink.AppSession;
import static com.lorsatix.mthink.AppSession.await;
import static com.lorsatix.mthink.AppSession.texts;
import static com.lorsatix.mthink.AppSession.waitFor;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.settings2.FeatureConfig;
import server.ChannelApi;
import server.Host;

/** J52 calendar, J53 map place, J54 search, J55 channels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class CalendarMapJobsTest {
    /**
     * Runs before every test and is paired with the reset after it.
     */
    @Before
    public void start() throws Exception {
        AppSession.start();
    }

    @After
    public void reset() {
        AppSession.reset();
    }

    // ---- J52 calendar

    @Test
    public void calendarTabSyncsTheSchedulesAndWritesOnTheEventsDay() throws Exception {
        // Returns the intent for the main screen; logIn has already asserted that.
        Intent next = logIn("alice");
        // The active order is changed in place, so this copy is what the finally block restores.
        ArrayList<Integer> order = FeatureConfig.getInstance().getActiveOrder();
        ArrayList<Integer> saved = new ArrayList<>(order);
        try {
            // Members and calendar only: no feed list stores the feeds, the schedule sync does.
            order.clear();
            // With two ids, the second id's page sits at index 1, which `page` then casts to
            // CalendarFragment.
            order.addAll(Arrays.asList(4, 3));
            TTTalkMainActivity main = Robolectric.buildActivity(TTTalkMainActivity.class, next).setup().get();
            CalendarFragment calendar = (CalendarFragment) page(main, 1);
            View view = calendar.getView();
            // Until its tab is selected, the calendar shows only the no-event text; the click
            // below brings in the event.
            await(view, main.getString(R.string.calendar_no_event));
            ((ViewGroup) main.findViewById(R.id.layout_tab_bar)).getChildAt(1).performClick();
            await(view, "Capstone review meeting in room 301");
            // The agenda list is the first child of the list_view container.
            ListView agenda = (ListView) ((ViewGroup) view.findViewById(R.id.list_view)).getChildAt(0);
            click(agenda, "Capstone review meeting in room 301");
            Intent event = AppSession.awaitStartedActivity();
            assertEquals(FeedDetailActivity.class.getName(), event.getComponent().getClassName());
            // The event row opens the feed it came from, carried by feed id.
            assertEquals("F1005", event.getStringExtra("tttalk_fragment_feed_id"));

            // The event's day, picked in the calendar, is the day a new feed is written at.
            Calendar day = Calendar.getInstance();
            // Two days ahead may fall in the next week or month, which `pickDay` handles by moving
            // on once.
            day.add(Calendar.DAY_OF_MONTH, 2);
            pickDay(view.findViewById(R.id.calendar_view), day);
            view.findViewById(R.id.write_feed_button).performClick();
            Intent compose = AppSession.awaitStartedActivity();
            assertEquals(FeedComposeActivity.class.getName(), compose.getComponent().getClassName());
            Calendar picked = Calendar.getInstance();
            picked.setTimeInMillis(compose.getLongExtra("tttalk_fragment_compose_time", 0));
            // If the compose time extra were missing it would read as 0, the epoch's day, and fail
            // here.
            assertEquals(day.get(Calendar.DAY_OF_YEAR), picked.get(Calendar.DAY_OF_YEAR));
        } finally {
            order.clear();
            order.addAll(saved);
        }
    }

    // ---- J53 map

    @Test
    public void mapPicksASearchedPlaceAndReturnsItToTheCaller() throws Exception {
        // A bare activity is the caller that receives the map's result; 7 is the request code.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MapActivity.launchForResult(caller, 7);
        // The map is not started for real; its intent is taken from the caller's shadow and built
        // below.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        // Permission and last known location are both set before MapActivity is built.
        shadowOf(AppSession.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) AppSession.app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.566295);
        here.setLongitude(126.977945);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        MapActivity map = controller.get();
        Address address = new Address(Locale.KOREA);
        address.setAddressLine(0, "405 Hangang-daero, Yongsan-gu, Seoul");
        address.setAddressLine(1, "South Korea");
        address.setCountryName("South Korea");
        address.setCountryCode("KR");
        ((ShadowGeocoder) org.robolectric.shadow.api.Shadow.extract(map.geocoder)).setFromLocation(Collections.singletonList(address));

        // Typing a place name lists the Places suggestions (the stand-in's place list).
        EditText input = map.findViewById(R.id.edit_place_input);
        // Arguments are downTime 0, eventTime 0, ACTION_DOWN, x 1, y 1, metaState 0.
        input.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        input.setText("station");
        ListView places = map.findViewById(R.id.list_place_view);
        // Waiting for a second row confirms the list has filled before Seoul Station is clicked.
        await(places, "Busan Station");
        click(places, "Seoul Station");

        // The details move the map there; its address is what the place box sends.
        TextView placeText = map.findViewById(R.id.place_point_text);
        // All three must hold together: the camera at exactly the latitude asserted below, an
        // address shown, and the progress bar gone.
        waitFor("address of the place", () -> map.googleMap.getCameraPosition().target.latitude == 37.554648
                && placeText.getText().length() > 0 && map.progressBar.getVisibility() == View.GONE);
        map.findViewById(R.id.place_point_box).performClick();
        // The click finishes the map with its result, so polling isFinishing marks when the result
        // is set.
        waitFor("result", map::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        TTTalkContent.FeedAttachPlace place = (TTTalkContent.FeedAttachPlace) shadowOf(map).getResultIntent()
                .getExtras().get(MapActivity.EXTRA_PLACE);
        assertEquals("405 Hangang-daero, Yongsan-gu, Seoul", place.address);
        assertEquals(37.554648, place.latitude, 1e-9);
        assertEquals(126.970607, place.longitude, 1e-9);
        // The place carries a path to a file that must have been written with content.
        assertTrue(new java.io.File(place.path).length() > 0);
    }

    // ---- J54 search

    @Test
    public void searchFindsStoredFeedsEventsAndRoomsAndOpensThem() throws Exception {
        // The searched content is what the main screen stored, so it has to be running first.
        TTTalkMainActivity main = Robolectric.buildActivity(TTTalkMainActivity.class, logIn("alice")).setup().get();
        // Both pages must show their rows before the search opens, so its data has loaded.
        await(page(main, 0).getView(), "Capstone review meeting in room 301");
        await(page(main, 1).getView(), "CS Department");
        main.findViewById(R.id.layout_title).findViewById(R.id.title_right_button).performClick();
        Intent intent = AppSession.awaitStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ViewPager pager = search.findViewById(R.id.pager);
        // Three tabs: feeds at 0, rooms at 1, events at 2, as the setCurrentItem calls below use
        // them.
        assertEquals(3, pager.getAdapter().getCount());

        EditText word = search.findViewById(R.id.edit_text_search);
        word.setText("capstone");
        View feeds = fragment(search, SearchFeedFragment.class).getView();
        // await returns every text shown, which the checks below search.
        List<String> shown = await(feeds, "Bob, the capstone slides are due on Friday.");
        assertTrue(shown.toString(), shown.contains("Capstone review"));
        // Joining with | lets one contains check cover every shown text.
        assertFalse(shown.toString(), String.join("|", shown).contains("Welcome"));
        click(feeds.findViewById(R.id.list_view), "Capstone review");
        Intent detail = AppSession.awaitStartedActivity();
        assertEquals(FeedDetailActivity.class.getName(), detail.getComponent().getClassName());

        // A tab searches the word when selected: events, then rooms.
        pager.setCurrentItem(2);
        View events = fragment(search, SearchCalendarFragment.class).getView();
        shown = await(events, "Capstone review");
        // Event results hold event texts only, not the matching feed's body.
        assertFalse(shown.toString(), String.join("|", shown).contains("slides"));
        pager.setCurrentItem(1);
        // The word changes after the rooms tab is selected, so the rooms search uses "carol".
        word.setText("carol");
        View rooms = fragment(search, SearchChatFragment.class).getView();
        await(rooms, "Bob Lee, Carol Park");
        click(rooms.findViewById(R.id.list_view), "Bob Lee, Carol Park");
        Intent chat = AppSession.awaitStartedActivity();
        assertEquals(ChattActivity.class.getName(), chat.getComponent().getClassName());
    }

    // ---- J55 channels

    @Test
    public void channelListSubscribesWithAChannelLoginAndUnsubscribes() throws Exception {
        logIn("alice");
        // Both records are read before any change so the finally block can put them back.
        JSONObject news = ChannelApi.channelRecord(Host.start(), "CH1");
        JSONObject library = ChannelApi.channelRecord(Host.start(), "CH2");
        try {
            ChannelActivity screen = Robolectric.buildActivity(ChannelActivity.class).setup().get();
            ListView list = channelList(screen);
            await(list, "Campus News");
            click(list, "Library");

            // Library takes a channel login: its account goes with the subscription.
            View detail = fragment(screen, ChannelDetailFragment.class).getView();
            assertEquals("Library", ((TextView) detail.findViewById(R.id.channel_name_text)).getText().toString());
            detail.findViewById(R.id.btn_subscribe).performClick();
            // The subscribe click on a channel that needs a login opens the login dialog, so the
            // latest dialog is that one.
            Dialog login = ShadowDialog.getLatestDialog();
            ((EditText) login.findViewById(R.id.edit_user_id)).setText("L2024001");
            login.findViewById(R.id.btn_login).performClick();
            // The server record is only checked once the done dialog shows, so the subscription
            // has completed.
            Dialog done = awaitDialog(screen.getString(R.string.channel_subscribed_done));
            JSONObject stored = ChannelApi.channelRecord(Host.start(), "CH2");
            assertTrue(stored.getJSONArray("subscribers").toString().contains("alice@example.com"));
            assertEquals("L2024001", stored.getJSONObject("logins").getString("alice@example.com"));
            // A successful login closes the dialog; a refused one leaves it open (see the test
            // below).
            assertFalse(login.isShowing());
            done.findViewById(R.id.dialog_button1).performClick();
            // After subscribing, the same button offers unsubscribing.
            assertEquals(screen.getString(R.string.action_unsubscribe),
                    ((TextView) detail.findViewById(R.id.btn_subscribe)).getText().toString());

            // A second click on the same button unsubscribes.
            detail.findViewById(R.id.btn_subscribe).performClick();
            awaitDialog(screen.getString(R.string.channel_unsubscribed_done));
            assertFalse(ChannelApi.channelRecord(Host.start(), "CH2").getJSONArray("subscribers").toString().contains("alice@example.com"));
            assertEquals(screen.getString(R.string.channel_unsubscribed),
                    ((TextView) detail.findViewById(R.id.subscribe_text)).getText().toString());

            // An open channel (Campus News, from its row's settings button) subscribes without a login.
            screen.onBackPressed();
            // Lets the back navigation finish before the list row is read.
            AppSession.idle();
            View row = list.getChildAt(0);
            assertEquals("Campus News", ((TextView) row.findViewById(R.id.channel_name_text)).getText().toString());
            row.findViewById(R.id.setting_button).performClick();
            AppSession.idle();
            detail = fragment(screen, ChannelDetailFragment.class).getView();
            detail.findViewById(R.id.btn_subscribe).performClick();
            // alice starts out subscribed to Campus News, so the first click unsubscribes and the
            // second subscribes again.
            awaitDialog(screen.getString(R.string.channel_unsubscribed_done)).findViewById(R.id.dialog_button1).performClick();
            detail.findViewById(R.id.btn_subscribe).performClick();
            awaitDialog(screen.getString(R.string.channel_subscribed_done));
            stored = ChannelApi.channelRecord(Host.start(), "CH1");
            assertTrue(stored.getJSONArray("subscribers").toString().contains("alice@example.com"));
            // An open channel stores no logins object at all.
            assertFalse(stored.has("logins"));
        } finally {
            // Runs even when an assertion fails, so the changed channels never outlive the test.
            ChannelApi.restoreChannel(Host.start(), news);
            ChannelApi.restoreChannel(Host.start(), library);
        }
    }

    /**
     * The calendar's range, a row per day from the first of the month eleven months back to the end
     * of the month a year on, built once though the sync (the first tab's) answers before the local load.
     */
    @Test
    public void calendarListsEachDayOfItsRangeOnceAndMovesOnlyWithinIt() throws Exception {
        Intent next = logIn("alice");
        ArrayList<Integer> order = FeatureConfig.getInstance().getActiveOrder();
        ArrayList<Integer> saved = new ArrayList<>(order);
        try {
            order.clear();
            // With the calendar as the only tab, it is page 0.
            order.add(3);
            TTTalkMainActivity main = Robolectric.buildActivity(TTTalkMainActivity.class, next).setup().get();
            Thread.sleep(1500); // the looper's clock stands: the local load (300 ms on it) waits
            View view = page(main, 0).getView();
            await(view, "Capstone review meeting in room 301");
            // The write button only shows after the local load, so this wait follows it as well as
            // the sync.
            waitFor("local load", () -> view.findViewById(R.id.write_feed_button).getVisibility() == View.VISIBLE);
            Calendar first = Calendar.getInstance();
            // The day is set to 1 before moving back 11 months, so a 31st can't roll over into the
            // next month.
            first.set(Calendar.DAY_OF_MONTH, 1);
            first.add(Calendar.MONTH, -11);
            Calendar last = Calendar.getInstance();
            last.add(Calendar.YEAR, 1);
            // The final day of the month a year on: the range covers 24 whole months, from M-11
            // through M+12.
            last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
            int days = 0;
            // Counts days inclusively, from first up to and including last.
            for (Calendar d = (Calendar) first.clone(); !d.after(last); d.add(Calendar.DAY_OF_MONTH, 1)) days++;
            ListView agenda = (ListView) ((ViewGroup) view.findViewById(R.id.list_view)).getChildAt(0);
            // One row per day, with footers left out; a duplicate build from the sync and the
            // local load would make the count larger.
            assertEquals(days, agenda.getAdapter().getCount() - agenda.getFooterViewsCount());

            // Here the header's child 0 moves back, 1 is the title, and 2 moves on.
            ViewGroup header = (ViewGroup) ((ViewGroup) view.findViewById(R.id.calendar_view)).getChildAt(0);
            TextView title = (TextView) header.getChildAt(1);
            title.performClick(); // month view
            java.text.SimpleDateFormat month = new java.text.SimpleDateFormat("yyyy.MM", Locale.getDefault());
            // Thirty steps forward pass the end of the 24-month range, so the title must stop at
            // the last month; forty steps back must stop at the first.
            for (int i = 0; i < 30; i++) header.getChildAt(2).performClick();
            assertEquals(month.format(last.getTime()), title.getText().toString());
            for (int i = 0; i < 40; i++) header.getChildAt(0).performClick();
            assertEquals(month.format(first.getTime()), title.getText().toString());
        } finally {
            order.clear();
            order.addAll(saved);
        }
    }

    @Test
    public void mapShowsAGivenLocationWithoutSearching() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The map gets its coordinates up front and is started without waiting for a result.
        MapActivity.launchWithCoordinates(caller, 35.115225, 129.042243, "206 Jungang-daero, Busan");
        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        // googleMap is filled in later, so it is polled before the camera is read.
        waitFor("map", () -> map.googleMap != null);
        assertEquals(35.115225, map.googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(129.042243, map.googleMap.getCameraPosition().target.longitude, 1e-9);
        // With given coordinates, neither the search input nor the place box is shown.
        assertEquals(View.GONE, map.findViewById(R.id.edit_input_layout).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.place_point_layout).getVisibility());
    }

    /** A wrong channel account: the server's message, the login stays open, no subscription. */
    @Test
    public void channelLoginWithAnUnknownAccountIsRefused() throws Exception {
        logIn("alice");
        ChannelActivity screen = Robolectric.buildActivity(ChannelActivity.class).setup().get();
        ListView list = channelList(screen);
        await(list, "Library");
        click(list, "Library");
        View detail = fragment(screen, ChannelDetailFragment.class).getView();
        detail.findViewById(R.id.btn_subscribe).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.edit_user_id)).setText("X9");
        login.findViewById(R.id.btn_login).performClick();
        // The dialog shows the server's message for the unknown account.
        awaitDialog("no such channel account: X9");
        // The login dialog stays open after a refusal, unlike after a success.
        assertTrue(login.isShowing());
        assertFalse(ChannelApi.channelRecord(Host.start(), "CH2").getJSONArray("subscribers").toString().contains("alice@example.com"));
        // The button still offers subscribing.
        assertEquals(screen.getString(R.string.action_subscribe),
                ((TextView) detail.findViewById(R.id.btn_subscribe)).getText().toString());
    }

    /** Dragged rows keep their order in the store; a subscribed channel is the screen's result; a report is sent. */
    @Test
    public void channelListReordersReturnsASubscribedChannelAndReports() throws Exception {
        logIn("alice");
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class).setup();
        ChannelActivity screen = controller.get();
        ListView list = channelList(screen);
        await(list, "Library");
        // The title's right button switches edit mode on and, when clicked again below, off.
        View edit = fragment(screen, ChannelListFragment.class).getView().findViewById(R.id.title_right_button);
        edit.performClick();
        // The list's drop listener is private, so reflection calls it directly; drop(1, 0) moves
        // the second row to the top.
        java.lang.reflect.Field drop = com.mobeta.android.dslv.DragSortListView.class.getDeclaredField("mDropListener");
        drop.setAccessible(true);
        ((com.mobeta.android.dslv.DragSortListView.DropListener) drop.get(list)).drop(1, 0);
        edit.performClick();
        List<String> order = new ArrayList<>();
        for (TTTalkContent.Channel c : TTTalkContent.ContentStore.getInstance().getChannels()) order.add(c.name);
        // Once edit mode ends, the stored channels follow the new order: Library first.
        assertEquals(Arrays.asList("Library", "Campus News"), order);

        AppSession.idle();
        click(list, "Library");
        View detail = fragment(screen, ChannelDetailFragment.class).getView();
        assertEquals("Library", ((TextView) detail.findViewById(R.id.channel_name_text)).getText().toString());
        detail.findViewById(R.id.btn_report).performClick();
        // Confirms the report in its dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
        waitFor("report toast", () -> screen.getString(R.string.app_report_info_success)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        screen.onBackPressed();
        AppSession.idle();
        // Campus News is subscribed, so clicking it returns it as the screen's result instead of
        // opening its details.
        click(list, "Campus News");
        assertTrue(screen.isFinishing());
        TTTalkContent.Channel picked = (TTTalkContent.Channel) shadowOf(screen).getResultIntent()
                .getSerializableExtra("tttalk_fragment_channel");
        assertEquals("CH1", picked.channelId);
    }

    // ---- helpers

    /** Logs in from the splash's login dialog; returns the intent of the screen it starts. */
    private static Intent logIn(String user) throws Exception {
        // The password is the user followed by 1234; for example, alice gives alice1234.
        Intent next = AppSession.logIn(user, user + "1234");
        assertEquals(TTTalkMainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Fragment page(TTTalkMainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.pager);
        // Pages of a FragmentPagerAdapter are tagged android:switcher:<pager id>:<position>.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    private static <T extends Fragment> T fragment(androidx.fragment.app.FragmentActivity screen, Class<T> type) {
        T found = null;
        // Keeps the last matching fragment in the manager's list, and throws if none match.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) found = type.cast(f);
        if (found == null) throw new AssertionError("no " + type.getSimpleName());
        return found;
    }

    private static ListView channelList(ChannelActivity screen) {
        // The channel list is the first child of list_container.
        return (ListView) ((ViewGroup) screen.findViewById(R.id.list_container)).getChildAt(0);
    }


    /** The latest dialog once it shows the text. */
    private static Dialog awaitDialog(String text) throws InterruptedException {
        // A one-element array lets the lambda hand the dialog out, since a captured local must be
        // effectively final.
        Dialog[] found = new Dialog[1];
        waitFor("dialog '" + text + "'", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            List<String> shown = new ArrayList<>();
            // A dialog that is missing or not showing gives no texts, so the wait goes on.
            if (d != null && d.isShowing()) texts(d.getWindow().getDecorView(), shown);
            found[0] = d;
            return shown.contains(text);
        });
        return found[0];
    }

    private static void click(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> shown = new ArrayList<>();
            texts(list.getChildAt(i), shown);
            if (shown.contains(text)) {
                // Child indexes count from the first visible row; for example, first visible 5 and
                // child 2 gives position 7.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                // Runs what the click posted before the caller checks its effects.
                AppSession.idle();
                return;
            }
        }
        throw new AssertionError("no row '" + text + "'");
    }

    /** Taps the day's cell in the calendar view, moving a week or month on when it is not shown. */
    private static void pickDay(View calendarView, Calendar day) {
        // Cells show the bare number, for example "2" rather than "02".
        String number = Integer.toString(day.get(Calendar.DAY_OF_MONTH));
        ViewGroup root = (ViewGroup) calendarView;
        // Child 2 of the calendar view holds the week rows.
        ViewGroup weeks = (ViewGroup) root.getChildAt(2);
        // The first pass searches the shown cells; if the day isn't there, the header's forward
        // child moves on once and the second pass searches again.
        for (int attempt = 0; attempt < 2; attempt++) {
            for (int w = 0; w < weeks.getChildCount(); w++) {
                ViewGroup week = (ViewGroup) weeks.getChildAt(w);
                for (int d = 0; d < week.getChildCount(); d++) {
                    TextView cell = (TextView) week.getChildAt(d);
                    // Disabled cells, or cells with no listener, are skipped, so a same-numbered
                    // day outside the range can't be picked.
                    if (cell.isEnabled() && cell.getText().toString().equals(number) && cell.hasOnClickListeners()) {
                        cell.performClick();
                        AppSession.idle();
                        return;
                    }
                }
            }
            ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        }
        // Reached when the day is missing even after one move.
        throw new AssertionError("day " + number + " not in the calendar");
    }
}
