/*
 * Hosts the poll screens in a single-pane page stack: either a list of polls or one poll's detail,
 * chosen by the fragment id extra (29 or 27) that onCreate reads. The optional group id sets the
 * entry and exit animations and is what getScreenName reports. The two listener fields connect the
 * fragments back to this activity. List clicks start the compose or detail activities, and a
 * detail's request for a subjective result pushes a further page on the same stack. Back presses
 * pop those pages, and onInit closes the activity when only the first page is left.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneStack;
import com.lorsatix.mthink.ui.PageStack;

public class PollActivity extends TTTalkActivity {

    private PageStack contentController = null;
    /**
     * True when launched with a group id; set once in onCreate and read by onInit to pick the
     * closing animation.
     */
    private boolean hasGroup = false;
    private String groupId = null;

    private PollListFragment.PollListListener pollListener = new PollListFragment.PollListListener() {
        @Override
        public void onWriteClick(PollListFragment fragment, String groupId) {
            PollComposeActivity.start(PollActivity.this, groupId);
        }

        @Override
        public void onBackClick(PollListFragment fragment) {
            onBackPressed();
        }

        @Override
        public void onPollClick(PollListFragment fragment, String groupId, TTTalkContent.Poll poll) {
            // Taps that carry no poll are ignored.
            if (poll != null) {
                PollDetailActivity.openPollInGroup(PollActivity.this, groupId, poll);
            }
        }
    };

    private PollDetailFragment.OnPollActionListener pollActionListener = new PollDetailFragment.OnPollActionListener() {

        @Override
        public void onShowDetail(String groupId, TTTalkContent.Poll parentPoll, TTTalkContent.Poll.PollInfo pollInfo) {
            // The result page gets the group, the parent poll id and the selected question's title
            // and type, and its back callback pops it through onBackPressed.
            PollResultSubjectiveFragment fragment = PollResultSubjectiveFragment.newInstance(groupId, parentPoll.id, pollInfo.title, pollInfo.type);
            fragment.setBackListener(new PollResultSubjectiveFragment.PollResultBackListener() {
                @Override
                public void onBack(PollResultSubjectiveFragment fragment) {
                    onBackPressed();
                }
            });
            contentController.pushPage(fragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }

        @Override
        public void onSubmitPreview(PollDetailFragment fragment) {

        }

        @Override
        public void onClose(PollDetailFragment fragment) {
            onBackPressed();
        }
    };

    public static void openPollList(Activity activity) {
        Intent intent = new Intent(activity, PollActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Id 29 makes onCreate show the poll list.
        intent.putExtra("tttalk_fragment_id", 29);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    public static void openPollListInGroup(Activity activity, String groupId) {

        Intent intent = new Intent(activity, PollActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_id", 29);
        intent.putExtra("tttalk_fragment_group_id", groupId);

        activity.startActivity(intent);
        // Group launches slide up from the bottom, and onInit reverses this with slide_to_bottom
        // because hasGroup is true.
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    @Override
    public void onInit() {
        finish();
        // Mirrors the entry: a group launch closes downward, and a plain launch slides out to the
        // right.
        if (hasGroup) {
            overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
        } else {
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    protected int getLayoutId() {
        this.contentController = new OnePaneStack(this);
        return this.contentController.getLayoutId();
    }

    public boolean isPollListShowing() {
        ChatBaseFragment pageFragment = this.contentController.getFirstPage();

        boolean isSame = pageFragment.getInvalidId() == 29;
        // The cast is reached only when the id check passed, because && stops at a false left
        // side; filter mode 0 is required as well.
        return isSame && ((PollListFragment) pageFragment).getFilterMode() == 0;
    }

    @Override
    public void onBackPressed() {
        if (contentController.isSingle()) {
            // runOnUiThread runs the closing at once when already on the UI thread and queues it
            // there otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onInit();
                }
            });

        } else {
            ChatBaseFragment pageFragment = contentController.getFirstPage();
            if (pageFragment != null && pageFragment.isLoadMoreEnabled()) {
                // Resets the soft input mode to resize with the keyboard hidden before leaving the
                // current page.
                setKeyboardAdjust();
                // With auto refresh on and a page index other than 2 the pop is posted to run
                // later; otherwise it happens now.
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

        int fragmentId = intent.getIntExtra("tttalk_fragment_id", -1);
        // Null when opened through openPollList, which makes hasGroup false.
        groupId = intent.getStringExtra("tttalk_fragment_group_id");

        hasGroup = groupId != null;

        // Fragment ids other than 27 and 29, including the -1 default for a missing extra, push no
        // page.
        if (fragmentId == 27) {
            TTTalkContent.Poll poll = (TTTalkContent.Poll) intent.getParcelableExtra("tttalk_fragment_poll");
            // The detail page needs a Poll parcel; without it no page is pushed.
            if (poll != null) {
                PollDetailFragment fragment = PollDetailFragment.newInstance(groupId, poll);
                fragment.setListener(pollActionListener);
                contentController.pushPage(fragment, 0, 0);
            }

        } else if (fragmentId == 29) {
            PollListFragment fragment = PollListFragment.newInstance(groupId);
            fragment.setListener(pollListener);
            contentController.pushPage(fragment, 0, 0);
        }
    }

    private void setKeyboardAdjust() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public int getInvalidId() {
        return 130;
    }

    @Override
    public String getScreenName() {
        // Null when no group id was given.
        return groupId;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
