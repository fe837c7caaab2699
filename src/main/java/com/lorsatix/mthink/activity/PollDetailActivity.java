/*
 * Shows the detail of a single poll in a single-pane page stack. It is opened either from a
 * notification that knows only the poll id or from a list that has the full poll and its group.
 * Both static openers put the poll in a parcelable extra, and onCreate reads it back with the
 * optional group id into a PollDetailFragment as the first page. The fragment's show-detail
 * callback pushes a subjective result page built from the question's choices. Close and that
 * page's back both go through onBackPressed, which pops pages or finishes through onInit once one
 * page is left.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneStack;
import com.lorsatix.mthink.ui.PageStack;

public class PollDetailActivity extends TTTalkActivity {

    private PageStack contentController = null;
    private String groupId = null;
    private TTTalkContent.Poll poll = null;

    public static void openPollById(Activity activity, String pollId) {
        // A new Poll with only its id assigned is normalized and sent; this path carries no group
        // id, so getScreenName returns null.
        TTTalkContent.Poll parcPoll = new TTTalkContent.Poll();
        parcPoll.id = pollId;
        parcPoll.normalize();

        Intent intent = new Intent(activity, PollDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_poll", parcPoll);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    public static void openPollInGroup(Activity activity, String groupId, TTTalkContent.Poll poll) {
        Intent intent = new Intent(activity, PollDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The caller's poll and group id are passed through unchanged.
        intent.putExtra("tttalk_fragment_group_id", groupId);
        intent.putExtra("tttalk_fragment_poll", poll);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    @Override
    public void onInit() {
        finish();
        // Slides the screen out to the right while the previous one zooms back in, reversing the
        // openers' slide_to_left and slide_zoom_out.
        overridePendingTransition(R.anim.slide_zoom_in, R.anim.slide_to_right);
    }

    @Override
    protected int getLayoutId() {
        // Created here because onCreate calls findViews on it right after super.onCreate.
        this.contentController = new OnePaneStack(this);
        return this.contentController.getLayoutId();
    }

    @Override
    public void onBackPressed() {
        // One page left means nothing to pop, so the activity closes.
        if (contentController.isSingle()) {
            ChatBaseFragment pageFragment = contentController.getFirstPage();
            if (pageFragment != null) {
                pageFragment.isAutoRefreshEnabled();
            }
            onInit();
        } else {
            ChatBaseFragment pageFragment = contentController.getFirstPage();
            // A null first page or isLoadMoreEnabled returning false makes back do nothing.
            if (pageFragment != null && pageFragment.isLoadMoreEnabled()) {
                // With auto refresh on and a page index other than 2 the pop is posted to run
                // later; otherwise it happens at once.
                if (pageFragment.isAutoRefreshEnabled() && pageFragment.getPageIndex() != 2) {

                    TTTalkApplication.UiThreadPoster.post(new Runnable() {

                        @Override
                        public void run() {
                            contentController.popWithDefaultAnimation();
                        }
                    });
                } else {
                    contentController.popWithDefaultAnimation();
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentController.findViews();

        final Intent intent = getIntent();
        groupId = intent.getStringExtra("tttalk_fragment_group_id");
        // Either extra may be absent; both are handed to the fragment as read.
        poll = (TTTalkContent.Poll) intent.getParcelableExtra("tttalk_fragment_poll");

        PollDetailFragment fragment = PollDetailFragment.newInstance(groupId, poll);
        fragment.setListener(new PollDetailFragment.OnPollActionListener() {
            @Override
            public void onSubmitPreview(PollDetailFragment fragment) {

            }

            @Override
            public void onShowDetail(String groupId, TTTalkContent.Poll parentPoll, TTTalkContent.Poll.PollInfo pollInfo) {
                // PollActivity passes the question type here, but this result page receives the
                // choice list of the selected question.
                PollResultSubjectiveFragment fragment = PollResultSubjectiveFragment.newInstanceWithList(groupId, parentPoll.id, pollInfo.title, pollInfo.getChoices());
                fragment.setBackListener(new PollResultSubjectiveFragment.PollResultBackListener() {
                    @Override
                    public void onBack(PollResultSubjectiveFragment fragment) {
                        onBackPressed();
                    }
                });
                contentController.pushPage(fragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
            }

            @Override
            public void onClose(PollDetailFragment fragment) {
                onBackPressed();
            }
        });
        // Pushed with no animation as the root page.
        contentController.pushPage(fragment, 0, 0);
    }

    @Override
    public int getInvalidId() {
        return 131;
    }

    @Override
    public String getScreenName() {
        return groupId;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
