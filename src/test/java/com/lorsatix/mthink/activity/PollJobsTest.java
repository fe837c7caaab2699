/*
 * Robolectric tests that drive the poll screens against a live app session: the list of running
 * and ended polls, a poll's detail with voting and results, the author's stop and delete actions,
 * and composing a new poll. The helpers chain in one direction. openPolls builds the list activity
 * from an intent, openPoll taps a listed row and builds the detail activity from the intent that
 * tap started, and showEnded switches the list's tab. Each test logs in first through the shared
 * NoticeJobsTest helpers. Every title and count it asserts comes from the session's seeded polls.
 */
package com.lorsatix.mthink.activity;

import static com.lorsatix.mthink.AppSession.waitFor;
import static com.lorsatix.mthink.activity.NoticeJobsTest.logIn;
import static com.lorsatix.mthink.activity.NoticeJobsTest.pickMenuItem;
import static com.lorsatix.mthink.activity.NoticeJobsTest.row;
import static com.lorsatix.mthink.activity.NoticeJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatix.mthink.AppSession;
import com.lorsatix.mthink.hywu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J49 poll list, J50 compose a poll, J51 vote, results, stop and delete. */
@RunWith(RobolectricTestRunner.class)
public class PollJobsTest {
    @Before
    public void start() throws Exception {
        // Runs before every test, so the helpers below can assume a started session.
        AppSession.start();
    }

    @After
    public void reset() {
        AppSession.reset();
    }

    /** Opens the poll list (of a group, or all polls when null) and waits for its first page. */
    static PollActivity openPolls(String groupId) throws InterruptedException {
        Intent intent = new Intent(AppSession.app(), PollActivity.class);
        // PollActivity reads this fragment id extra to choose the screen it opens; the value is
        // used as it stands.
        intent.putExtra("tttalk_fragment_id", 29);
        // Without a group id the list covers every poll. The first test shows this: all polls give
        // three running titles, while group G100 gives two of them.
        if (groupId != null) intent.putExtra("tttalk_fragment_group_id", groupId);
        PollActivity polls = Robolectric.buildActivity(PollActivity.class, intent).setup().get();
        // The status container is taken to be empty once the first page has arrived. Waiting for
        // that here lets callers read the rows straight away, as the first test does with no wait
        // of its own.
        waitFor("poll page", () -> ((ViewGroup) polls.findViewById(R.id.container_status)).getChildCount() == 0);
        return polls;
    }

    /** Switches the list to the ended polls (a tap is ignored while a page is still loading). */
    static void showEnded(PollActivity polls) throws InterruptedException {
        View ended = polls.findViewById(R.id.poll_category_end);
        // The tap is made inside the wait condition, so every poll taps again until the tab
        // reports itself selected. That covers taps the list ignores while a page is still
        // loading.
        waitFor("ended tab", () -> ended.performClick() && ended.isSelected());
    }

    /** Opens a listed poll from the poll list and waits for its detail. */
    static PollDetailActivity openPoll(PollActivity polls, String title) throws Exception {
        // The helper finds the list row whose title view shows this text and clicks it, which
        // starts the detail activity.
        row(polls.findViewById(R.id.recycler_view), R.id.poll_item_title, title).performClick();
        // Robolectric does not launch a started activity by itself, so the detail is built from
        // the intent captured by awaitStartedActivity.
        PollDetailActivity detail = Robolectric.buildActivity(PollDetailActivity.class, AppSession.awaitStartedActivity()).setup().get();
        // A non-empty vote count is the sign that the detail has been filled.
        waitFor("poll detail", () -> ((TextView) detail.findViewById(R.id.txt_vote_count)).getText().length() > 0);
        return detail;
    }

    @Test
    public void pollListShowsRunningAndEndedPollsAndAGroupsPolls() throws Exception {
        logIn("carol");
        PollActivity polls = openPolls(null);
        RecyclerView list = polls.findViewById(R.id.recycler_view);
        // Running polls appear in this order in the seeded data.
        assertEquals("[Reading club, Study room, Team dinner]", texts(list, R.id.poll_item_title).toString());

        showEnded(polls);
        // The ended page loads after the tab switch, so the same RecyclerView is polled until it
        // holds only the ended poll.
        waitFor("ended polls", () -> texts(list, R.id.poll_item_title).toString().equals("[Old survey]"));

        // A second list activity opened with a group id shows only that group's two running polls.
        RecyclerView group = openPolls("G100").findViewById(R.id.recycler_view);
        assertEquals("[Reading club, Team dinner]", texts(group, R.id.poll_item_title).toString());
    }

    @Test
    public void voteShowsTheResultsTheAnswersAndTheVoters() throws Exception {
        logIn("carol");
        PollDetailActivity detail = openPoll(openPolls(null), "Team dinner");
        ViewGroup items = detail.findViewById(R.id.layout_content);
        // The first question is answered by ticking its left checkbox.
        items.getChildAt(0).findViewById(R.id.left_checkbox).performClick();
        // This picks the option at index 1 in the second question's list of choices.
        View place = ((ViewGroup) items.getChildAt(1).findViewById(R.id.layout_opt_choice)).getChildAt(1);
        // The check runs before the click, because clicking a disabled checkbox would not fail and
        // would go unnoticed.
        assertTrue("an option can be tapped", place.findViewById(R.id.vote_checkbox).isEnabled());
        place.findViewById(R.id.vote_checkbox).performClick();
        ((EditText) items.getChildAt(2).findViewById(R.id.content_input)).setText("I'm in.");
        detail.findViewById(R.id.btn_poll_submit).performClick();

        // Results appear only after the submit round trip, and a non-empty left result text marks
        // that moment.
        waitFor("results", () -> ((TextView) detail.findViewById(R.id.result_txt_left)).getText().length() > 0);
        // The same option is looked up again so that its result text is read after the results are
        // bound.
        View placeResult = ((ViewGroup) items.getChildAt(1).findViewById(R.id.layout_opt_choice)).getChildAt(1);
        // The chosen option's result is the format filled with 2 and 100, and the left side's is
        // filled with 1 and 50. Both figures include this vote.
        assertEquals(AppSession.app().getString(R.string.poll_format_result_count, 2, 100), ((TextView) placeResult.findViewById(R.id.result_txt)).getText().toString());
        assertEquals(AppSession.app().getString(R.string.poll_format_result_count, 1, 50), ((TextView) detail.findViewById(R.id.result_txt_left)).getText().toString());

        detail.findViewById(R.id.more_text).performClick();
        // Tapping more_text shows PollResultSubjectiveFragment inside the detail, and its own list
        // holds the text answers.
        RecyclerView answers = NoticeJobsTest.fragment(detail, PollResultSubjectiveFragment.class).getView().findViewById(R.id.recycler_view);
        waitFor("answers", () -> answers.getChildCount() > 0);
        // The answer already in the seed data comes first, then the one just sent.
        assertEquals("[No peanuts, please., I'm in.]", texts(answers, R.id.content_text).toString());
        // Back pops the answers fragment, which returns to the detail views used next.
        detail.onBackPressed();

        // Tapping the vote count opens MemberPopActivity with the voters' ids as a string list
        // extra. There are two voters now, and the current user is the second.
        detail.findViewById(R.id.txt_vote_count).performClick();
        Intent voters = AppSession.awaitStartedActivity();
        assertEquals(MemberPopActivity.class.getName(), voters.getComponent().getClassName());
        assertEquals("[bob@example.com, carol@example.com]", voters.getStringArrayListExtra("popfragment_put_bundle").toString());
    }

    @Test
    public void authorStopsARunningPollAndDeletesOneNotStarted() throws Exception {
        logIn("alice");
        PollActivity polls = openPolls("G200");
        PollDetailActivity detail = openPoll(polls, "Capstone topics");
        // The title's right button opens the author's popup menu, and pickMenuItem chooses an
        // entry by its string resource.
        detail.findViewById(R.id.title_right_button).performClick();
        pickMenuItem(R.string.poll_menu_stop);
        // The detail finishing is the only sign the test uses to know the stop went through.
        waitFor("stopped", detail::isFinishing);

        // The same list activity is reused to open the second poll.
        detail = openPoll(polls, "Next term drinks");
        detail.findViewById(R.id.title_right_button).performClick();
        pickMenuItem(R.string.poll_menu_delete);
        waitFor("deleted", detail::isFinishing);

        // A fresh list reloads from the server. The running list is empty because the stopped poll
        // moved to ended and the deleted one is gone.
        PollActivity after = openPolls("G200");
        RecyclerView list = after.findViewById(R.id.recycler_view);
        assertTrue(texts(list, R.id.poll_item_title).isEmpty());
        showEnded(after);
        // Only the stopped poll shows among the ended ones, which confirms the other was deleted
        // rather than ended.
        waitFor("ended polls", () -> texts(list, R.id.poll_item_title).toString().equals("[Capstone topics]"));
    }

    @Test
    public void aVoteNeedsEveryAnswerAndARunningPoll() throws Exception {
        logIn("carol");
        PollActivity polls = openPolls(null);
        PollDetailActivity detail = openPoll(polls, "Study room");
        // Submitting with no answers should be refused on the device.
        detail.findViewById(R.id.btn_poll_submit).performClick();
        // Running the main looper lets the validation dialog appear before it is read.
        AppSession.idle();
        // The message names the unanswered question, "Room".
        assertEquals(AppSession.app().getString(R.string.poll_message_invalidate, "Room"),
                ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_text)).getText().toString());
        // The count stays at "0", which shows no vote was sent.
        assertEquals("0", ((TextView) detail.findViewById(R.id.txt_vote_count)).getText().toString());

        PollDetailActivity upcoming = openPoll(polls, "Reading club");
        // For a poll that has not started, the submit area is hidden and the pending text shows in
        // place of the days left.
        assertEquals(View.GONE, upcoming.findViewById(R.id.layout_submit).getVisibility());
        assertEquals(AppSession.app().getString(R.string.poll_vote_pending), ((TextView) upcoming.findViewById(R.id.poll_ddays)).getText().toString());

        showEnded(polls);
        // The wait uses contains, so it ends as soon as the ended poll is listed.
        waitFor("ended polls", () -> texts(polls.findViewById(R.id.recycler_view), R.id.poll_item_title).contains("Old survey"));
        PollDetailActivity ended = openPoll(polls, "Old survey");
        assertEquals(View.GONE, ended.findViewById(R.id.layout_submit).getVisibility());
        // An ended poll also hides submit, and shows the complete text.
        assertEquals(AppSession.app().getString(R.string.poll_complete), ((TextView) ended.findViewById(R.id.poll_ddays)).getText().toString());
    }

    /** Picks a date in the compose screen's date dialog (the rey material picker) and confirms it. */
    static void pickDate(View dateText, java.util.Calendar day) {
        dateText.performClick();
        com.rey.material.app.DatePickerDialog dialog = (com.rey.material.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The rey dialog's date takes day, month and year in that order. Calendar's zero-based
        // month is passed unchanged.
        dialog.date(day.get(java.util.Calendar.DAY_OF_MONTH), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.YEAR));
        dialog.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        // Idling lets the confirm callback update the date text before the caller reads it.
        AppSession.idle();
    }

    static String dialogMessage() {
        // The newest dialog is assumed to be a message dialog; any other kind has no such view.
        return ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_text)).getText().toString();
    }

    @Test
    public void composeAPollWithQuestionsOfEachKindPreviewAndSend() throws Exception {
        logIn("alice");
        PollActivity polls = openPolls(null);
        // The write button starts the compose activity, which is then built from the captured
        // intent.
        polls.findViewById(R.id.write_poll_button).performClick();
        PollComposeActivity compose = Robolectric.buildActivity(PollComposeActivity.class, AppSession.awaitStartedActivity()).setup().get();
        ((EditText) compose.findViewById(R.id.edit_text_input)).setText("Bob");
        android.widget.ListView found = compose.findViewById(R.id.poll_header_list_search);
        // Typing a name fills the recipient search list. The test waits for exactly one match and
        // clicks it to add that recipient.
        waitFor("recipient search", () -> found.getAdapter().getCount() == 1);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        ((EditText) compose.findViewById(R.id.poll_header_edt_title)).setText("Demo day");
        ((EditText) compose.findViewById(R.id.poll_header_edt_discription)).setText("Pick the demo slot.");

        compose.findViewById(R.id.title_right_button).performClick();
        pickMenuItem(R.string.action_poll_send);
        // Sending with a title but no questions is refused with the empty-value message.
        assertEquals(AppSession.app().getString(R.string.poll_compose_empty_value), dialogMessage());

        // Each tap on add-question opens the type menu. The three taps append an objective, a
        // subjective and a vs question, in that order.
        compose.findViewById(R.id.layout_add_question).performClick();
        pickMenuItem(R.string.poll_compose_type_objective);
        compose.findViewById(R.id.layout_add_question).performClick();
        pickMenuItem(R.string.poll_compose_type_subjective);
        compose.findViewById(R.id.layout_add_question).performClick();
        pickMenuItem(R.string.poll_compose_type_vs);
        ViewGroup content = compose.findViewById(R.id.layout_content);
        // Questions are counted from the end of the content layout, so the three just added are
        // the last three children whatever comes before them.
        View objective = content.getChildAt(content.getChildCount() - 3);
        ((EditText) objective.findViewById(R.id.section_text)).setText("Which slot?");
        ((EditText) objective.findViewById(R.id.opt_edt_content)).setText("Morning");
        // The footer's add control appends a second option at index 1, which gets the next text.
        objective.findViewById(R.id.objective_question_footer_add).performClick();
        ViewGroup choices = objective.findViewById(R.id.layout_opt_choice);
        ((EditText) choices.getChildAt(1).findViewById(R.id.opt_edt_content)).setText("Afternoon");
        ((EditText) content.getChildAt(content.getChildCount() - 2).findViewById(R.id.section_text)).setText("Anything you need?");
        View vs = content.getChildAt(content.getChildCount() - 1);
        ((EditText) vs.findViewById(R.id.section_edittext)).setText("Demo or poster?");
        ((EditText) vs.findViewById(R.id.item_left_text)).setText("Demo");
        ((EditText) vs.findViewById(R.id.item_right_text)).setText("Poster");

        // the period can't end in the past: an end date of yesterday falls back to today
        TextView endDate = compose.findViewById(R.id.poll_header_date_end_text);
        // The end date starts out as today's formatted date.
        String today = endDate.getText().toString();
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, -1);
        pickDate(endDate, day);
        assertEquals(today, endDate.getText().toString());
        // Yesterday plus three days is two days from now, a date the screen accepts.
        day.add(java.util.Calendar.DAY_OF_MONTH, 3);
        pickDate(endDate, day);
        // The expected text is formatted with the same helper the screen uses, so the locale and
        // pattern match.
        String end = app.util.AppUtils.formatDate(compose, day.getTime());
        assertEquals(end, endDate.getText().toString());

        compose.findViewById(R.id.title_right_button).performClick();
        // The preview shows PollDetailFragment inside the compose activity, holding all three
        // questions. Its submit button is what sends the poll.
        pickMenuItem(R.string.action_poll_preview);
        AppSession.idle();
        PollDetailFragment preview = NoticeJobsTest.fragment(compose, PollDetailFragment.class);
        assertEquals(3, ((ViewGroup) preview.getView().findViewById(R.id.layout_content)).getChildCount());
        preview.getView().findViewById(R.id.btn_poll_submit).performClick();
        // The compose activity finishing marks the send as done.
        waitFor("sent", compose::isFinishing);

        PollDetailActivity sent = openPoll(openPolls(null), "Demo day");
        assertEquals(3, ((ViewGroup) sent.findViewById(R.id.layout_content)).getChildCount());
        // The detail's period text ends with the chosen end date, so the picked date reached the
        // server.
        assertTrue(((TextView) sent.findViewById(R.id.poll_period)).getText().toString().endsWith(end));
    }

}
