/*
 * Runs the feed screens under Robolectric and checks the tag and feed-list parsers directly. Each
 * test logs in through AppSession, finds fragments and RecyclerView or ListView rows by their
 * shown text, taps them, and polls with waitFor until the asynchronous server round trip shows in
 * the views. The helpers turn views into plain strings (bodies, comments) so assertions compare
 * text, and layOut forces a fixed measure so the recyclers create holders for their rows. A tap
 * that starts a screen only queues an intent; the test reads it back with getNextStartedActivity
 * and builds it with open, so each step consumes the intent the previous tap queued.
 * AppSession.start and reset bracket every test.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.lorsatix.mthink.AppSession.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.JsonReader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsatix.mthink.AppSession;
import com.lorsatix.mthink.common.ImageViewer;
import com.lorsatix.mthink.common.explore.FileItem;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.hashtag.EditTextTagCompose;
import com.lorsatix.mthink.ui.view.HeaderFeedDetail;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.http.ServerApis;
import app.http.UploadCallback;
import app.response.ErrorResponse;
import app.response.FeedListParser;
import app.response.ResponseBase;
import app.tags.HashTagClickSpan;
import app.tags.TagParser;
import app.tags.UserTagClickSpan;
import app.ui.popup.ActionMenu;
import app.util.BlockListStore;
import server.FeedApi;
import server.Host;
import server.SettingsApi;

/**
 * The feed jobs (J21-J31) from the screens they start on, logged in as alice (carol for new posts,
 * so alice's list keeps its rows) against the backend stand-in, then the tag markup, feed parsing
 * and like rules they rest on. Each test works on its own seed feeds, since the stand-in's store
 * lives for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    /**
     * Row lookups compare exact trimmed body text, so these must match the stored feed text
     * character for character, hashtags included.
     */
    private static final String WELCOME = "Welcome to the CS Department group! #welcome";
    private static final String CAMPUS = "Campus tour for new students #campus";
    private static final String LUNCH = "Lunch together on Thursday?";
    private static final String CAPSTONE = "Bob, the capstone slides are due on Friday.";

    /**
     * Runs before each test so every test begins from a fresh session.
     */
    @Before
    public void start() throws Exception {
        AppSession.start();
    }

    /**
     * Clears the session after each test, pass or fail, so the next test's login starts clean.
     */
    @After
    public void reset() {
        AppSession.reset();
    }

    // ------------------------------------------------------------------ jobs

    /** J21: the side menu's feed rows switch the feed tab's list to that list (the poll row opens the polls). */
    @Test
    public void sideMenuRowsShowTheirFeedLists() throws Exception {
        // Logs in as the default seed user.
        TTTalkMainActivity main = logIn();
        // Waits until the main feed list shows at least one row, so the menu taps below change a
        // list that has loaded.
        FeedListFragment list = feedList(main);
        // The side menu lives in its own fragment; its rows are a plain ListView, so clickRow
        // matches them by their shown text.
        ListView menu = fragment(main, SlidingMenuFragment.class).getView().findViewById(R.id.menu_list);

        clickRow(menu, main.getString(R.string.side_menu_bookmark));
        // The negative half of each wait matters: a row that also appears in the previous list
        // would satisfy the positive half before the new list replaces the old one.
        waitFor("bookmarks", () -> bodies(list).contains(CAPSTONE) && !bodies(list).contains(WELCOME));

        clickRow(menu, main.getString(R.string.side_menu_unread_feed));
        // The unread list is told apart from the sent list by a row found in one and not the
        // other.
        waitFor("unread feeds", () -> bodies(list).contains("Capstone review meeting in room 301") && !bodies(list).contains(CAPSTONE));

        clickRow(menu, main.getString(R.string.side_menu_sent_feed));
        waitFor("sent feeds", () -> bodies(list).contains(CAPSTONE) && !bodies(list).contains(CAMPUS));

        // A channel row is named by its shown label, not a string resource, so it depends on the
        // seed channel data.
        clickRow(menu, "Campus News");
        // An exact list comparison, so the channel list must hold that single feed and nothing
        // else.
        waitFor("channel feeds", () -> bodies(list).equals(List.of("Open campus day is on the 20th.")));

        clickRow(menu, main.getString(R.string.side_menu_all_feed));
        // The all-feed list must show both group and channel feeds together.
        waitFor("all feeds", () -> bodies(list).contains(WELCOME) && bodies(list).contains("Open campus day is on the 20th."));
        // The row names its writer, and its date is the seeded one (10 June 2024), not a day of 1970.
        assertEquals("Bob Lee", row(list, WELCOME).titleText.getText().toString());
        // The check only requires the year and the abbreviated month as substrings, so it holds
        // for any date format that prints both.
        String date = row(list, WELCOME).dateText.getText().toString();
        assertTrue(date, date.contains("2024") && date.contains("Jun"));

        clickRow(menu, main.getString(R.string.side_menu_poll));
        // The poll row does not switch the list; it starts a separate screen, read here as the
        // next started activity.
        assertEquals(PollActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A group's feed list, opened as the side menu's group rows open it.
        GroupActivity.startWithGroupId(main, "G100");
        // startWithGroupId only queues the intent; open builds and runs the group screen from it.
        GroupActivity group = open(GroupActivity.class, shadowOf(main).getNextStartedActivity());
        FeedListFragment groupList = fragment(group, FeedListFragment.class);
        waitFor("group feeds", () -> bodies(groupList).contains(WELCOME) && bodies(groupList).contains(CAMPUS));
        // The group list holds only that group's feeds, so a feed sent elsewhere must be missing.
        assertFalse(bodies(groupList).contains(CAPSTONE));
        // The list's title bar shows the group name, not a generic feed title.
        assertEquals("CS Department", ((TextView) groupList.getView().findViewById(R.id.title_title_text)).getText().toString());
    }

    /** J22: like in the detail, then the likers, readers and recipients of the feed. */
    @Test
    public void likeThenSeeLikersReadersAndRecipients() throws Exception {
        // Opens the detail of a feed the user has not liked yet.
        FeedDetailActivity detail = openDetail(logIn(), LUNCH);
        HeaderFeedDetail header = header(detail);
        // Waits for the likers text to load before tapping, so the like acts on a filled-in
        // header.
        waitFor("likers", () -> header.feedLikerText.getText().toString().contains("1"));

        header.likeLayout.performClick();
        // latestDialogText is null when no dialog shows, so the first half holds unless a network
        // error dialog is up; the selected button confirms the like stuck.
        waitFor("like stored", () -> !AppSession.app().getString(R.string.error_network_invalid_reponse)
                .equals(latestDialogText()) && header.likeButton.isSelected());

        // Each of the three taps starts a member popup; popList builds it, and AppSession.await
        // returns its shown names once the author's row is there.
        header.feedLikerText.performClick();
        List<String> likers = AppSession.await(popList(detail), "Bob Lee");
        assertTrue(likers.toString(), likers.contains("Alice Kim"));
        header.feedReaderText.performClick();
        List<String> readers = AppSession.await(popList(detail), "Bob Lee");
        // The readers list must leave out a member who has not opened the feed.
        assertFalse(readers.toString(), readers.contains("Carol Park"));
        // The author must be listed exactly once among the readers, so a duplicate row fails the
        // test.
        assertEquals(readers.toString(), 1, Collections.frequency(readers, "Bob Lee"));
        header.recipientText.performClick();
        List<String> recipients = AppSession.await(popList(detail), "Bob Lee");
        // The recipients include the logged-in user, who got the feed.
        assertTrue(recipients.toString(), recipients.contains("Alice Kim"));
    }

    /** J23: a list row's translation (the device's text processing) and hiding the row. */
    @Test
    public void translateThenHideAListRow() throws Exception {
        TTTalkMainActivity main = logIn();
        FeedListFragment list = feedList(main);
        FeedListFragment.FeedViewHolder row = row(list, WELCOME);
        // The more button reveals the row's hidden action buttons, which must be shown before
        // translate or hide can be tapped.
        row.moreButton.performClick();
        row.translateButton.performClick();
        // The translate intent is read from the application's shadow, not the main activity's,
        // since that is where this start is recorded.
        Intent translate = shadowOf(AppSession.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PROCESS_TEXT, translate.getAction());
        assertEquals(WELCOME, translate.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
        // The result goes straight to the fragment; the row text changing proves the fragment
        // takes request code 31 as the translation result for that row.
        list.onActivityResult(31, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, "CS학과 그룹에 오신 것을 환영합니다!"));
        assertTrue(bodies(list).contains("CS학과 그룹에 오신 것을 환영합니다!"));

        // The row is looked up again by its new text, since the holder may have been rebound after
        // the body changed.
        row = row(list, "CS학과 그룹에 오신 것을 환영합니다!");
        row.moreButton.performClick();
        row.hideButton.performClick();
        // Runs the queued main-looper work so the hide takes effect before the check.
        AppSession.idle();
        assertFalse(bodies(list).contains("CS학과 그룹에 오신 것을 환영합니다!"));
    }

    /** J24: a tapped row opens the detail with its author, recipients, text and comments. */
    @Test
    public void listRowOpensTheDetail() throws Exception {
        TTTalkMainActivity main = logIn();
        FeedDetailActivity detail = openDetail(main, WELCOME);
        HeaderFeedDetail header = header(detail);
        // The header loads before the comments, so this waits for both seeded comments separately.
        waitFor("comments", () -> comments(detail).size() == 2);
        assertEquals("Bob Lee", header.userNameText.getText().toString());
        assertEquals("CS Department", header.recipientText.getText().toString());
        // The detail body is HTML in which spaces become &nbsp;, so the check matches that form.
        assertTrue(html(header).contains("Welcome&nbsp;to&nbsp;the&nbsp;CS&nbsp;Department"));
        assertEquals(List.of("Glad to be here.", "Hello all!"), comments(detail));

        // A blocked user's comment stays hidden when the server's comments differ from the stored ones.
        BlockListStore.addBlockedUser(AppSession.app(), "alice@example.com", "carol@example.com");
        // Deleting C2 only from the local store makes the server's comment list differ from the
        // stored one, which sends the detail through its sync path.
        TTTalkContent.ContentStore.getInstance().getFeedComment("C2").delete(AppSession.app());
        FeedDetailActivity again = openDetail(main, WELCOME);
        // The comment reappearing in the store marks that the sync from the server has run.
        waitFor("synced", () -> TTTalkContent.ContentStore.getInstance().getFeedComment("C2") != null);
        // The sleep and idle give the view time to rebind after the store write, so the check
        // reads the refreshed list.
        Thread.sleep(200);
        AppSession.idle();
        // C2 came back into the store but is not shown, since its writer is blocked.
        assertEquals(List.of("Glad to be here."), comments(again));
    }

    /** J25: a comment with an image, then editing and deleting the user's own comments. */
    @Test
    public void commentWithImageThenEditAndDelete() throws Exception {
        TTTalkMainActivity main = logIn();
        FeedDetailActivity detail = openDetail(main, LUNCH);
        // Waits on one of the user's seeded comments, which the edit below changes.
        waitFor("comments", () -> comments(detail).contains("Count me in."));
        View root = fragment(detail, FeedDetailFragment.class).getView();

        // The attach button starts a picker for a result; receiveResult hands back a generated PNG
        // as if the gallery had returned it.
        root.findViewById(R.id.btn_attch_image).performClick();
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(detail, "menu.png"))));
        // The preview area only becomes visible once the picked image has been read.
        waitFor("image attached", () -> root.findViewById(R.id.layout_image_attached).getVisibility() == View.VISIBLE);
        ((EditText) root.findViewById(R.id.edit_comment_input)).setText("Here is the menu");
        root.findViewById(R.id.btn_comment_send).performClick();
        // The new comment row is found at once, so it appears locally before the server has
        // answered.
        FeedDetailFragment.FeedCommentHolder sent = commentRow(detail, "Here is the menu");
        // The same holder's comment object gets the server's comment id and image URL when the
        // send returns, so the wait polls that object.
        waitFor("comment sent", () -> sent.comment.commentId != null && sent.comment.getImageAttachment().webUrl != null);
        assertTrue(sent.comment.getImageAttachment().webUrl.contains("/files/"));

        // A long press on the user's own comment opens the action menu, a popup window that
        // chooseMenu reaches by its item id.
        commentRow(detail, "Count me in.").itemView.performLongClick();
        chooseMenu(R.string.action_edit);
        FeedDetailCommentEditFragment edit = fragment(detail, FeedDetailCommentEditFragment.class);
        ((EditText) edit.getView().findViewById(R.id.edit_comment_input)).setText("Count me in, twice.");
        // Confirming the edit sends it; the list shows the new text only after the edit applies.
        edit.getView().findViewById(R.id.btn_edit_done).performClick();
        waitFor("comment edited", () -> comments(detail).contains("Count me in, twice."));

        commentRow(detail, "Which place?").itemView.performLongClick();
        chooseMenu(R.string.action_delete);
        // Deleting asks first; confirm taps the dialog's positive button.
        confirm();
        waitFor("comment deleted", () -> !comments(detail).contains("Which place?"));

        // The server has the three changes: the detail opened again reads them back.
        FeedDetailActivity again = openDetail(main, LUNCH);
        // A fresh detail reads the comments from the server, so all three changes must have been
        // stored there, not only shown.
        waitFor("comments again", () -> comments(again).contains("Here is the menu"));
        assertTrue(comments(again).contains("Count me in, twice."));
        assertFalse(comments(again).contains("Which place?"));
    }

    /** J26: the bookmark icon of the detail; the feed then shows in the bookmark list. */
    @Test
    public void bookmarkedFeedShowsInTheBookmarkList() throws Exception {
        TTTalkMainActivity main = logIn();
        FeedDetailActivity detail = openDetail(main, CAMPUS);
        HeaderFeedDetail header = header(detail);
        // Precondition: the feed starts out not bookmarked.
        assertFalse(header.bookmarkIcon.isSelected());
        header.bookmarkIcon.performClick();
        // The icon becoming clickable again marks the end of the bookmark request.
        waitFor("bookmark stored", header.bookmarkIcon::isClickable);
        assertTrue(header.bookmarkIcon.isSelected());

        // The main screen is still alive under the detail, so its list fragment can be driven
        // directly.
        FeedListFragment list = feedList(main);
        clickRow(fragment(main, SlidingMenuFragment.class).getView().findViewById(R.id.menu_list),
                main.getString(R.string.side_menu_bookmark));
        waitFor("bookmark list", () -> bodies(list).contains(CAMPUS));
    }

    /** J27: sharing outside (the system chooser) and inside (to a picked recipient). */
    @Test
    public void shareOutsideAndInside() throws Exception {
        // Logs in as a second seed user, who writes the share.
        TTTalkMainActivity main = logIn("carol");
        FeedDetailActivity detail = openDetail(main, WELCOME);
        HeaderFeedDetail header = header(detail);

        header.shareLayout.performClick();
        // This share menu's item ids are small numbers, not string resources; 1 is the outside
        // share, as the chooser below shows.
        chooseMenu(1);
        Intent chooser = AppSession.awaitStartedActivity(); // the share text is made in the background
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, whose text must carry the feed's body.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Welcome to the CS Department group!"));

        header.shareLayout.performClick();
        // Item 0 is the inside share, which starts the share screen.
        chooseMenu(0);
        FeedShareActivity share = open(FeedShareActivity.class, shadowOf(detail).getNextStartedActivity());
        // Opens the recipient picker as a fragment inside the share screen.
        share.findViewById(R.id.btn_open_contect).performClick();
        RecipientPickerFragment picker = fragment(share, RecipientPickerFragment.class);
        clickRow(picker.getView().findViewById(R.id.list_member), "Dave Choi");
        picker.getView().findViewById(R.id.title_right_button).performClick();
        // The recipient is added once the picker's result is handled, so the count is polled.
        waitFor("recipient added", () -> ((com.lorsatix.mthink.ui.view.EditTextRecipient)
                share.findViewById(R.id.edit_to_recipient)).getRecipients().length == 1);
        share.findViewById(R.id.title_right_button).performClick();
        // Sending closes the share screen at once; the server write happens afterwards, hence the
        // wait below.
        assertTrue(share.isFinishing());

        // The server holds a share (type 3) of the original feed, not a new feed of carol's with its text.
        waitFor("share held", () -> heldFeeds("carol@example.com").contains("3:F1001:"));
        // A plain copy would read type 1 with an empty share id followed by the text, which must
        // not exist.
        assertFalse(heldFeeds("carol@example.com").contains("1::" + WELCOME));
        // The sent list shows the share with the shared text.
        FeedListFragment list = feedList(main);
        waitFor("share sent", () -> {
            // Switching mode on each poll sends a new request every attempt, and awaitList lets
            // that request land before the check.
            list.changeMode(FeedListFragment.MODE_SENT, null);
            return awaitList(list) && bodies(list).contains(WELCOME);
        });
    }

    /** J28: the detail's menu edits and deletes the user's own feeds and reports another's. */
    @Test
    public void editDeleteAndReportFromTheDetailMenu() throws Exception {
        TTTalkMainActivity main = logIn();
        FeedDetailActivity detail = openDetail(main, "Study group notes are in the shared folder.");
        // The title bar's right button opens the detail's action menu.
        detail.findViewById(R.id.title_right_button).performClick();
        chooseMenu(R.string.action_edit);
        // Editing starts the composer with the feed's current text filled in.
        FeedComposeActivity compose = open(FeedComposeActivity.class, shadowOf(detail).getNextStartedActivity());
        EditTextTagCompose content = compose.findViewById(R.id.edit_feed_content);
        assertEquals("Study group notes are in the shared folder.", content.getText().toString());
        content.setText("Study group notes moved to the wiki.");
        compose.findViewById(R.id.title_right_button).performClick();
        // The detail shows the edit without being reopened; the HTML uses &nbsp; for spaces.
        waitFor("edit shown", () -> html(header(detail)).contains("moved&nbsp;to&nbsp;the&nbsp;wiki"));
        // The composer closes after sending.
        assertTrue(compose.isFinishing());

        FeedDetailActivity own = openDetail(main, "Draft agenda, to be replaced.");
        own.findViewById(R.id.title_right_button).performClick();
        chooseMenu(R.string.action_delete);
        confirm();
        // Deleting a feed closes its detail screen.
        waitFor("deleted", own::isFinishing);
        FeedListFragment list = feedList(main);
        // feedList waits for rows, then the deleted feed must be gone from them.
        assertFalse(bodies(list).contains("Draft agenda, to be replaced."));

        FeedDetailActivity other = openDetail(main, "Cheap textbooks, message me!");
        other.findViewById(R.id.title_right_button).performClick();
        // Another user's feed offers report instead of edit and delete.
        chooseMenu(R.string.action_report);
        confirm();
        waitFor("reported", other::isFinishing);
        // Success is shown as a toast with the app's report message.
        assertEquals(AppSession.app().getString(R.string.app_report_info_success), ShadowToast.getTextOfLatestToast());
        // The author's server record lists the reporting user in reportedBy.
        assertTrue(SettingsApi.userRecord(Host.start(), "dave@example.com").getJSONArray("reportedBy").toString().contains("alice@example.com"));
    }

    /** J29: a hashtag of the detail's text opens that hashtag's list, whose rows open details. */
    @Test
    public void hashtagLinkOpensTheHashtagList() throws Exception {
        FeedDetailActivity detail = openDetail(logIn(), CAMPUS);
        HeaderFeedDetail header = header(detail);
        // Hashtags in the body become links on the thing:hash/ scheme.
        assertTrue(html(header).contains("href=\"thing:hash/#campus\""));
        // Calling the WebViewClient directly plays the role of a tap on the link, which the detail
        // turns into starting the hashtag screen.
        shadowOf(header.contentHtml).getWebViewClient().shouldOverrideUrlLoading(header.contentHtml, "thing:hash/#campus");

        FeedHashTagActivity tags = open(FeedHashTagActivity.class, shadowOf(detail).getNextStartedActivity());
        FeedListFragment list = fragment(tags, FeedListFragment.class);
        // An exact match, so the #campus list holds that one feed only.
        waitFor("hashtag list", () -> awaitList(list) && bodies(list).equals(List.of(CAMPUS)));
        // The hashtag screen's title shows the tag itself.
        assertEquals("#campus", ((TextView) list.getView().findViewById(R.id.title_title_text)).getText().toString());
        row(list, CAMPUS).itemView.performClick();
        // Tapping a row here opens the detail as a fragment inside the same screen, not a new
        // activity, hence the fragment lookup.
        AppSession.idle();
        assertNotNull(fragment(tags, FeedDetailFragment.class));
    }

    /** J30: the detail's attachments: image viewer, file download, place on the map, channel author. */
    @Test
    public void openTheDetailsAttachments() throws Exception {
        TTTalkMainActivity main = logIn();
        FeedDetailActivity detail = openDetail(main, CAMPUS);
        HeaderFeedDetail header = header(detail);

        // Taps the first image of the gallery.
        header.contentImageGallery.getChildAt(0).performClick();
        waitFor("image viewer", () -> {
            // Each poll taps again while the viewer is still closed, so a tap that did not open it
            // is retried.
            if (!ImageViewer.getInstance().isOpen()) header.contentImageGallery.getChildAt(0).performClick();
            return ImageViewer.getInstance().isOpen();
        });

        header.fileAttachList.getChildAt(0).performClick();
        // A file tap asks for confirmation before the download is queued.
        confirm();
        DownloadManager downloads = (DownloadManager) AppSession.app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request reaches the DownloadManager shadow.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Uri file = shadowOf(shadowOf(downloads).getRequest(0)).getUri();
        // The URL may use any port but must be on the loopback host and point at the file's server
        // path.
        assertTrue(file.toString(), file.toString().matches("http://127\\.0\\.0\\.1:\\d+/files/U2002/route\\.txt"));

        assertEquals("Main gate, Example University", header.placeText.getText().toString());
        // The place image opens the map screen with the place's coordinates as extras.
        header.placeImage.performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The default of 0 means a missing extra fails the check; 1e-9 allows for double rounding.
        assertEquals(37.5665, map.getDoubleExtra("com.lorsatix.mthink.map_latitude", 0), 1e-9);

        FeedDetailActivity channel = openDetail(main, "Open campus day is on the 20th.");
        // For a channel feed, the author photo opens the channel, not a user profile.
        header(channel).userPhotoImage.performClick();
        Intent author = shadowOf(channel).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), author.getComponent().getClassName());
        // The channel id travels as an intent extra under this key.
        assertEquals("CH1", author.getStringExtra("tttalk_fragment_channel_id"));
    }

    /**
     * J31: a feed written from the list with a recipient, a hashtag, a file, a photo and an event;
     * and the calendar's "write" opening the composer with that day's event.
     */
    @Test
    public void writeAFeedWithAttachmentsAndAnEvent() throws Exception {
        TTTalkMainActivity main = logIn("carol");
        FeedListFragment list = feedList(main);
        // The write button of the list starts the composer.
        list.getView().findViewById(R.id.write_feed_button).performClick();
        FeedComposeActivity compose = open(FeedComposeActivity.class, shadowOf(main).getNextStartedActivity());

        // Opens the recipient picker inside the composer.
        compose.findViewById(R.id.btn_open_contect).performClick();
        RecipientPickerFragment picker = fragment(compose, RecipientPickerFragment.class);
        clickRow(picker.getView().findViewById(R.id.list_member), "Dave Choi");
        picker.getView().findViewById(R.id.title_right_button).performClick();
        // The text input sits inside the recipient view, so it is found under that view.
        EditText recipientInput = compose.findViewById(R.id.edit_to_recipient).findViewById(R.id.edit_text_input);
        recipientInput.setText("Dave\n\n"); // a paste that ends in line breaks loses them
        assertEquals("Dave", recipientInput.getText().toString());
        // Cleared so the later check for exactly one recipient counts only the picked one.
        recipientInput.setText("");
        EditTextTagCompose content = compose.findViewById(R.id.edit_feed_content);
        // Typed a character at a time so the composer builds its tag badge; the trailing space
        // ends the hashtag.
        type(content, "Project kickoff #kickoff ");

        File agenda = new File(compose.getCacheDir(), "agenda.txt");
        Files.write(agenda.toPath(), "1. intro".getBytes(StandardCharsets.UTF_8));
        // Built by hand as the file picker would return it; name and size are copied from the
        // file.
        FileItem item = new FileItem();
        item.file = agenda;
        item.name = agenda.getName();
        item.size = agenda.length();
        ArrayList<FileItem> picked = new ArrayList<>(Collections.singletonList(item));
        // The file picker's intent is read with getNextStartedActivity here, and its result is
        // handed back under the extra key the composer reads.
        compose.findViewById(R.id.btn_attach_file).performClick();
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("filepicker_activity_attach_files", picked));
        compose.findViewById(R.id.btn_attach_photo).performClick();
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture(compose, "whiteboard.png"))));
        ViewGroup images = compose.findViewById(R.id.layout_attach_images);
        // The picked photo shows as one child of the attachment strip.
        waitFor("photo attached", () -> images.getChildCount() == 1);
        // A video from the gallery (its first frame becomes the thumbnail) and a place from the map.
        File clip = new File(compose.getCacheDir(), "clip.mp4");
        // The file's bytes are a few plain characters; the shadow retriever serves the frame
        // registered for this path at time 1, and the composer uses that frame as the thumbnail.
        Files.write(clip.toPath(), "ftypmp42".getBytes(StandardCharsets.UTF_8));
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1, BitmapFactory.decodeFile(picture(compose, "frame.png").getPath()));
        compose.findViewById(R.id.btn_attach_video).performClick();
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(clip)));
        // The video joins the same strip as the photo, making two children.
        waitFor("video attached", () -> images.getChildCount() == 2);
        TTTalkContent.FeedAttachPlace place = new TTTalkContent.FeedAttachPlace();
        // The snapshot PNG acts as the place's map image; its path, name and size are copied into
        // the place.
        File snapshot = picture(compose, "snapshot.png");
        place.path = snapshot.getPath();
        place.name = snapshot.getName();
        place.size = snapshot.length();
        place.width = 40;
        place.height = 30;
        place.address = "Main gate";
        place.latitude = 37.5665;
        place.longitude = 126.978;
        compose.findViewById(R.id.btn_attach_place).performClick();
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(MapActivity.EXTRA_PLACE, place));
        compose.findViewById(R.id.btn_attach_event).performClick();
        // Waits until the composer reports exactly the one picked recipient before sending.
        waitFor("recipient added", () -> ((com.lorsatix.mthink.ui.view.EditTextRecipient)
                compose.findViewById(R.id.edit_to_recipient)).getRecipients().length == 1);
        compose.findViewById(R.id.title_right_button).performClick();
        // The composer closes at once; uploads and the post continue from the list.
        assertTrue(compose.isFinishing());

        // Shown at once while it is sent, and sent once the uploads are done (the server's feed id);
        // the sent list, read back from the server, then holds it.
        waitFor("post sent", () -> bodies(list).contains("Project kickoff #kickoff")
                && !TextUtils.isEmpty(row(list, "Project kickoff #kickoff").feed.feedId));
        // The sent list is read from the server, so attachments on its row show the server kept
        // them.
        list.changeMode(FeedListFragment.MODE_SENT, null);
        waitFor("post listed", () -> bodies(list).contains("Project kickoff #kickoff")
                && row(list, "Project kickoff #kickoff").feed.hasAttachments());
        FeedDetailActivity detail = openDetail(main, "Project kickoff #kickoff");
        HeaderFeedDetail header = header(detail);
        assertEquals("Dave Choi", header.recipientText.getText().toString());
        // Two gallery children: the photo and the video.
        assertEquals(2, header.contentImageGallery.getChildCount());
        // The server keeps the video with its thumbnail and the place with its map image.
        TTTalkContent.FeedItem stored = row(feedList(main), "Project kickoff #kickoff").feed;
        // Index 1 is the video, since the photo was attached first.
        TTTalkContent.FeedAttachImage video = stored.getImages().get(1);
        // The video must keep type 30, its file name and a server thumbnail URL.
        assertTrue(video.getType() == 30 && video.fileName.equals("clip.mp4") && video.thumbUrl.contains("/files/"));
        assertEquals("Main gate", stored.getPlace().address);
        assertEquals(126.978, stored.getPlace().longitude, 1e-9);
        // The webUrl doubles as the assertion message, so a failure shows the actual URL.
        assertTrue(stored.getPlace().webUrl, stored.getPlace().webUrl.contains("/files/"));
        // Waits until the detail's file list shows the attached text file.
        AppSession.await(header.fileAttachList, "agenda.txt");
        // The event attachment makes the calendar section visible.
        assertEquals(View.VISIBLE, header.attachCalendarLayout.getVisibility());
        assertTrue(html(header).contains("href=\"thing:hash/#kickoff\""));

        CalendarFragment calendar = fragment(main, CalendarFragment.class);
        // The calendar's write button starts the composer with that day's event already attached.
        calendar.getView().findViewById(R.id.write_feed_button).performClick();
        FeedComposeActivity event = open(FeedComposeActivity.class, shadowOf(main).getNextStartedActivity());
        // Exactly one child in the event area.
        assertEquals(1, ((ViewGroup) event.findViewById(R.id.layout_attach_event)).getChildCount());

        // Written in a group: the group is the fixed recipient.
        GroupActivity.startWithGroupId(main, "G100");
        GroupActivity group = open(GroupActivity.class, shadowOf(main).getNextStartedActivity());
        FeedListFragment groupList = fragment(group, FeedListFragment.class);
        waitFor("group feeds", () -> !bodies(groupList).isEmpty());
        groupList.getView().findViewById(R.id.write_feed_button).performClick();
        // The composer started from a group screen is read from the group's shadow, not the main
        // screen's.
        FeedComposeActivity inGroup = open(FeedComposeActivity.class, shadowOf(group).getNextStartedActivity());
        com.lorsatix.mthink.ui.view.EditTextRecipient fixed = inGroup.findViewById(R.id.edit_to_recipient);
        assertEquals("CS Department", fixed.getRecipients()[0].name);
        // The fixed recipient is set but its field is hidden, so it cannot be changed.
        assertEquals(View.GONE, fixed.getVisibility());
    }

    // ------------------------------------------------------------------ rules

    /** The like flips at once and flips back when the server refuses it (the feed is gone). */
    @Test
    public void likeRevertsWhenTheServerRefuses() throws Exception {
        TTTalkMainActivity main = logIn();
        FeedListFragment list = feedList(main);
        // Uses a feed of its own so the server-side delete does not disturb other tests' rows.
        FeedListFragment.FeedViewHolder row = row(list, "Slides v2 uploaded.");
        String feedId = row.feed.feedId;
        // Deleted meanwhile (as from another device of the user).
        final boolean[] deleted = {false};
        // Deletes the feed on the server through the app's API with request code 0, while the list
        // row stays on screen.
        ServerApis.deleteFeed(main, 0, "alice@example.com", feedId, new UploadCallback() {
            public void onStart(int requestCode, String url) {
            }

            public ResponseBase parseResponse(int requestCode, String url, String body) {
                // The reply is parsed as a plain status response.
                return ResponseBase.create(app.response.StatusResponse.class, body);
            }

            public void onSuccess(int requestCode, String url, ResponseBase response) {
                deleted[0] = true;
            }

            // A failure leaves the flag false, so the wait below times out and the test fails.
            public void onFailure(int requestCode, int statusCode, ErrorResponse error) {
            }
        });
        waitFor("deleted on the server", () -> deleted[0]);

        row.likeButton.performClick();
        // The like shows as selected at once, before the server answers.
        assertTrue(row.likeButton.isSelected());
        String deletedMessage = AppSession.app().getString(R.string.error_network_feed_deleted);
        // The server's refusal shows as the deleted-feed error dialog.
        waitFor("refused", () -> deletedMessage.equals(latestDialogText()));
        // After the refusal the like is cleared again.
        assertFalse(row.likeButton.isSelected());
    }

    /**
     * TagParser: hashtags become links (thing:hash/) or click spans, user tags bold text or click
     * spans without their id; other markup stays text.
     */
    @Test
    public void tagMarkupOfHashtagsAndUserTags() {
        // One user tag, one hashtag, a bare ampersand and a bare HTML-like tag in a single input.
        String text = "Hi <thing:refs user_id=\"bob@example.com\">Bob Lee</thing:refs>, see <thing:hash>#plan</thing:hash> & <b>";
        // toHtml turns spaces into &nbsp;, escapes & and <, renders the user tag as bold coloured
        // text and the hashtag as a thing:hash/ link.
        String html = new TagParser().toHtml(text);
        // startsWith, so the text after the escaped "<b" is not checked.
        assertTrue(html, html.startsWith("Hi&nbsp;<span style=\"color: #539b48;\"><strong>Bob&nbsp;Lee</strong></span>,&nbsp;see&nbsp;"
                + "<a style=\"text-decoration:none; color: #539b48;\" href=\"thing:hash/#plan\"><strong>#plan</strong></a>&nbsp;&amp;&nbsp;&lt;b"));
        // The user tag's id never reaches the HTML; only its shown name does.
        assertFalse(html.contains("bob@example.com"));

        // The spanned form strips the tag markup but keeps the non-tag markup as literal text.
        Spanned spanned = new TagParser().toClickableSpanned(text);
        assertEquals("Hi Bob Lee, see #plan & <b>", spanned.toString());
        HashTagClickSpan[] tags = spanned.getSpans(0, spanned.length(), HashTagClickSpan.class);
        // Exactly one hashtag span, covering "#plan" with its hash sign.
        assertEquals(1, tags.length);
        assertEquals("#plan", spanned.subSequence(spanned.getSpanStart(tags[0]), spanned.getSpanEnd(tags[0])).toString());
        UserTagClickSpan[] users = spanned.getSpans(0, spanned.length(), UserTagClickSpan.class);
        // The user span covers only the shown name.
        assertEquals("Bob Lee", spanned.subSequence(spanned.getSpanStart(users[0]), spanned.getSpanEnd(users[0])).toString());

    }

    /**
     * FeedListParser: server feed types 1/2/3 become local 0/1/2, a channel feed's author is its
     * channel, a share carries its original's text and author, files go to images, files and the
     * place by content type, and the flags and schedule are read.
     */
    @Test
    public void feedListFieldsAsParsed() throws Exception {
        // Three feeds: a type 1 feed with schedule, place and three files; a type 2 channel feed;
        // and a type 3 share whose feedContent is the shared feed as escaped JSON.
        String list = "{\"list\":["
                + "{\"feedId\":\"A\",\"feedType\":1,\"feedShareList\":[{\"shareType\":\"P\",\"userGrpId\":\"bob@example.com\",\"userGrpName\":\"Bob Lee\"}],"
                + "\"regUserId\":\"alice@example.com\",\"regDatetime\":100,\"updDatetime\":200,\"hashtags\":[\"plan\"],\"htmlYn\":0,"
                + "\"feedContent\":\"see <thing:hash>#plan</thing:hash>\",\"commentCnt\":2,\"sympCnt\":3,\"sympYn\":1,\"bookMarkYn\":1,\"readYn\":0,"
                + "\"schedule\":{\"startDate\":1719201600000,\"endDate\":1719205200000,\"alldayYn\":1,\"repeatOpt\":0},"
                + "\"gpsInfo\":{\"latitude\":37.5,\"longitude\":127.0,\"addr\":\"Gate\"},"
                + "\"files\":[{\"contentType\":20,\"fileId\":\"I\",\"fileName\":\"a.png\",\"width\":4,\"height\":4,\"webUrl\":\"/files/I/a.png\",\"thumbUrl\":\"/files/I/a.png\"},"
                + "{\"contentType\":10,\"fileId\":\"D\",\"fileName\":\"b.txt\",\"fileSize\":9,\"webUrl\":\"/files/D/b.txt\"},"
                + "{\"contentType\":50,\"fileId\":\"P\",\"fileName\":\"m.png\",\"webUrl\":\"/files/P/m.png\"}]},"
                + "{\"feedId\":\"B\",\"feedType\":2,\"feedShareList\":[],\"regUserId\":\"dave@example.com\",\"chnlId\":\"CH1\",\"feedTitle\":\"News\",\"feedContent\":\"Open day\"},"
                + "{\"feedId\":\"C\",\"feedType\":3,\"feedShareList\":[{\"shareType\":\"G\",\"userGrpId\":\"G100\",\"userGrpName\":\"CS Department\"}],"
                + "\"regUserId\":\"alice@example.com\",\"feedContent\":\"{\\\"feedId\\\":\\\"A0\\\",\\\"feedType\\\":1,\\\"regUserId\\\":\\\"bob@example.com\\\","
                + "\\\"regUserName\\\":\\\"Bob Lee\\\",\\\"feedContent\\\":\\\"Original text\\\"}\"}]}";
        // parseFeedList reads the whole stream and returns the parser, which holds the result and
        // a failure flag.
        FeedListParser parser = new FeedListParser().parseFeedList(new JsonReader(new StringReader(list)));
        assertFalse(parser.isFailed());
        List<TTTalkContent.FeedItem> feeds = parser.getFeeds();
        // All three entries parse; none is dropped.
        assertEquals(3, feeds.size());

        TTTalkContent.FeedItem own = feeds.get(0);
        assertEquals(0, own.feedType);
        // displayContent has the tag markup removed, while the hashtag names go to getHashtags.
        assertEquals("see #plan", own.displayContent);
        assertEquals(List.of("plan"), own.getHashtags());
        assertEquals(2, own.commentCount);
        assertEquals(3, own.likeCount);
        // The 1/0 flags map to booleans: sympYn to liked, bookMarkYn to bookmarked, readYn to
        // read.
        assertTrue(own.liked && own.bookmarked && !own.read);
        // alldayYn 1 gives allDay, and the schedule block makes hasCalendar true.
        assertTrue(own.allDay && own.hasCalendar());
        // Per the assertions, the contentType 20 entry lands among the images and the contentType
        // 10 entry among the files.
        assertEquals("a.png", own.getImages().get(0).fileName);
        assertEquals("b.txt", own.getFiles().get(0).fileName);
        // The place address comes from gpsInfo's addr.
        assertEquals("Gate", own.getPlace().address);
        // The first recipient is the single P entry of feedShareList.
        assertEquals("Bob Lee", own.getFirstRecipient().name);

        TTTalkContent.FeedItem channel = feeds.get(1);
        assertEquals(1, channel.feedType);
        // For a channel feed the registering id is the chnlId, not the regUserId.
        assertEquals("CH1", channel.registerUserId);
        assertEquals("News", channel.feedTitle);

        TTTalkContent.FeedItem share = feeds.get(2);
        assertEquals(2, share.feedType);
        // A share's feedContent becomes the shared feed's text, read from the nested JSON.
        assertEquals("Original text", share.feedContent);
        assertEquals("A0", share.getSharedSender().feedId);
        // The shared sender holds the nested feed's id and its writer's id.
        assertEquals("bob@example.com", share.getSharedSender().userId);
    }

    // ------------------------------------------------------------------ helpers

    private static TTTalkMainActivity logIn() throws Exception {
        // Logs in as the default seed user.
        return logIn("alice");
    }

    /** Logs the seed user in from the splash's dialog and returns the main screen it starts. */
    private static TTTalkMainActivity logIn(String id) throws Exception {
        // The password is the id followed by "1234"; AppSession.logIn returns the intent of the
        // main screen it starts.
        return open(TTTalkMainActivity.class, AppSession.logIn(id, id + "1234"));
    }

    /** Starts the screen as the intent asks (null: its launcher intent). */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, so its views and fragments
        // exist on return.
        return (intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent)).setup().get();
    }

    /** Lets a list's request finish: true once it shows rows. */
    private static boolean awaitList(FeedListFragment list) {
        // Up to 40 rounds of idle and a 50 ms sleep, about two seconds, then gives up and reports
        // whether rows appeared.
        for (int i = 0; i < 40 && bodies(list).isEmpty(); i++) {
            AppSession.idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        return !bodies(list).isEmpty();
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Idles first so pending fragment transactions are committed before the lookup.
        AppSession.idle();
        List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        // Searches from the end, so when several fragments match, the most recently added wins.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (type.isInstance(all.get(i))) return type.cast(all.get(i));
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + all);
    }

    /**
     * Returns the main screen's list only once it shows rows; waitFor fails the test if none
     * appear.
     */
    private static FeedListFragment feedList(TTTalkMainActivity main) throws Exception {
        FeedListFragment list = fragment(main, FeedListFragment.class);
        waitFor("feed rows", () -> !bodies(list).isEmpty());
        return list;
    }

    private static void layOut(View view) {
        // A fixed 480 by 4000 exact measure; without a layout pass the recycler or list has no
        // child views, and the tall height lets more rows be created.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    /**
     * Only attached children are returned, so rows beyond the laid-out height are missed.
     */
    private static List<RecyclerView.ViewHolder> holders(View root) {
        RecyclerView recycler = root.findViewById(R.id.recycler_view);
        layOut(recycler);
        List<RecyclerView.ViewHolder> holders = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) holders.add(recycler.getChildViewHolder(recycler.getChildAt(i)));
        return holders;
    }

    /** The feeds the server holds of the user's writing, as feedType:shareFeedId:feedContent. */
    private static List<String> heldFeeds(String userId) {
        List<String> held = new ArrayList<>();
        try {
            // optInt and optString give 0 and "" for missing fields, so a plain feed prints as
            // type, an empty share id and its text.
            for (JSONObject feed : FeedApi.feedsOf(Host.start(), userId)) {
                held.add(feed.optInt("feedType") + ":" + feed.optString("shareFeedId") + ":" + feed.optString("feedContent"));
            }
        } catch (Exception e) {
            // Any read error becomes an assertion failure, which ends the waitFor that called it.
            throw new AssertionError(e);
        }
        return held;
    }

    /** The body texts of the list's rows, top to bottom. */
    private static List<String> bodies(FeedListFragment list) {
        List<String> texts = new ArrayList<>();
        // A list without a view yet gives an empty list, so waits keep polling instead of failing.
        if (list.getView() == null) return texts;
        for (RecyclerView.ViewHolder h : holders(list.getView())) {
            if (h instanceof FeedListFragment.FeedViewHolder) {
                // Trimmed, so leading or trailing spaces in a body do not affect matches.
                texts.add(((FeedListFragment.FeedViewHolder) h).bodyText.getText().toString().trim());
            }
        }
        return texts;
    }

    /**
     * Returns the first row from the top whose trimmed body equals the text.
     */
    private static FeedListFragment.FeedViewHolder row(FeedListFragment list, String body) {
        for (RecyclerView.ViewHolder h : holders(list.getView())) {
            if (h instanceof FeedListFragment.FeedViewHolder
                    && body.equals(((FeedListFragment.FeedViewHolder) h).bodyText.getText().toString().trim())) {
                return (FeedListFragment.FeedViewHolder) h;
            }
        }
        // The failure message lists the bodies shown, to show what the list held.
        throw new AssertionError("no row " + body + " in " + bodies(list));
    }

    /** Taps the main list's row of the text and runs the detail screen it starts. */
    private static FeedDetailActivity openDetail(TTTalkMainActivity main, String body) throws Exception {
        // Goes through feedList(main), so the body must be in the main list in its current mode.
        row(feedList(main), body).itemView.performClick();
        FeedDetailActivity detail = open(FeedDetailActivity.class, shadowOf(main).getNextStartedActivity());
        // The detail is ready once its header exists and shows the writer's name.
        waitFor("detail", () -> header(detail) != null && header(detail).userNameText.getText().length() > 0);
        return detail;
    }

    private static HeaderFeedDetail header(FeedDetailActivity detail) {
        // Lays out the detail's recycler first so the header's holder exists; find then returns
        // the first header view in the tree, or null.
        View root = fragment(detail, FeedDetailFragment.class).getView();
        layOut(root.findViewById(R.id.recycler_view));
        return find(root, HeaderFeedDetail.class);
    }

    private static String html(HeaderFeedDetail header) {
        // The body HTML as last passed to loadDataWithBaseURL, which is the only place the web
        // view's content can be read.
        return shadowOf(header.contentHtml).getLastLoadDataWithBaseURL().data;
    }

    private static List<String> comments(FeedDetailActivity detail) {
        List<String> texts = new ArrayList<>();
        for (RecyclerView.ViewHolder h : holders(fragment(detail, FeedDetailFragment.class).getView())) {
            if (h instanceof FeedDetailFragment.FeedCommentHolder) {
                // Comment texts are not trimmed, unlike the list bodies.
                texts.add(((FeedDetailFragment.FeedCommentHolder) h).commentText.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Returns the first comment row whose text matches exactly.
     */
    private static FeedDetailFragment.FeedCommentHolder commentRow(FeedDetailActivity detail, String text) {
        for (RecyclerView.ViewHolder h : holders(fragment(detail, FeedDetailFragment.class).getView())) {
            if (h instanceof FeedDetailFragment.FeedCommentHolder
                    && text.equals(((FeedDetailFragment.FeedCommentHolder) h).commentText.getText().toString())) {
                return (FeedDetailFragment.FeedCommentHolder) h;
            }
        }
        throw new AssertionError("no comment " + text + " in " + comments(detail));
    }

    /** The list of the member popup the detail just started. */
    private static ListView popList(FeedDetailActivity detail) {
        // Builds the popup the detail just started and returns its first ListView.
        MemberPopActivity pop = open(MemberPopActivity.class, shadowOf(detail).getNextStartedActivity());
        return find(pop.getWindow().getDecorView(), ListView.class);
    }

    /**
     * Depth-first, pre-order search; returns null when no view of the type exists.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the list row showing the text, once the list (laid out tall enough for all its rows) shows it. */
    private static void clickRow(ListView list, String text) throws Exception {
        waitFor("row " + text, () -> {
            // Lays the list out on each poll, since its rows may arrive after the first pass.
            layOut(list);
            List<String> shown = new ArrayList<>();
            // AppSession.texts collects the shown texts under a view into the given list.
            AppSession.texts(list, shown);
            return shown.contains(text);
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> shown = new ArrayList<>();
            AppSession.texts(list.getChildAt(i), shown);
            if (shown.contains(text)) {
                // ListView children are only the visible window, so the adapter position is the
                // first visible position plus the child index.
                int position = list.getFirstVisiblePosition() + i;
                // The item id comes from the adapter, so listeners that read the id get the real
                // one.
                list.performItemClick(list.getChildAt(i), position, list.getAdapter().getItemId(position));
                AppSession.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Picks the item of the id from the action menu (a popup window) shown last. */
    @SuppressWarnings("unchecked")
    private static void chooseMenu(int id) throws Exception {
        AppSession.idle();
        // Popup windows are not in the activity's view tree; reflecting into WindowManagerGlobal's
        // mViews reaches the root of every added window.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        // Copied so reversing does not change the window manager's own list.
        List<View> roots = new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
        // Reversed so the newest window is checked first.
        Collections.reverse(roots);
        for (View root : roots) {
            View found = root.findViewById(R.id.list_view);
            // isShown skips windows that are still attached but no longer visible.
            if (found instanceof ListView && root.isShown()) {
                ListView list = (ListView) found;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    // Matches the menu item's own id, which is a string resource id in some menus
                    // and a small number in others.
                    if (item instanceof ActionMenu.ActionMenuItem && ((ActionMenu.ActionMenuItem) item).id == id) {
                        // Clicks by position with no view, which is enough for the menu's
                        // item-click listener.
                        list.performItemClick(null, i, i);
                        AppSession.idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    /** The positive button of the dialog shown last. */
    private static void confirm() {
        // Taps the first dialog button of the latest dialog; with no dialog shown this throws a
        // NullPointerException.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
        AppSession.idle();
    }

    private static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or it is no longer showing, so callers comparing a message
        // to it get false.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.dialog_message_text);
        return message == null ? null : message.getText().toString();
    }

    /** Types the text a character at a time, as the keyboard does, so the tag badges are made. */
    private static void type(EditText edit, String text) {
        // Focus first so the selection points into this field.
        edit.requestFocus();
        for (char c : text.toCharArray()) {
            // Inserts at the cursor, or at the end when there is no selection (start below 0), one
            // insert per character to trigger the text watchers.
            edit.getText().insert(edit.getSelectionStart() < 0 ? edit.length() : edit.getSelectionStart(), String.valueOf(c));
        }
    }

    /** A picture file as a gallery hands it over. */
    private static File picture(Context context, String name) throws Exception {
        // A 40 by 30 blue PNG in the cache directory; a second call with the same name overwrites
        // the file.
        File file = new File(context.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
