/*
 * Shows one notice in a single-pane page stack. openNotice and openNoticeWithTitle put the notice
 * id, and optionally a title, into the launch intent. onCreate reads them back and pushes a
 * NoticeDetailFragment as the first page. The fragment's back and delete callbacks both go through
 * onBackPressed, which either pops a stacked page or, when only one page remains, calls onInit to
 * finish with the closing animation. contentController is created in getLayoutId and must exist
 * before onCreate calls findViews on it.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.OnePaneStack;
import com.lorsatix.mthink.ui.PageStack;

public class NoticeDetailActivity extends TTTalkActivity {

    /**
     * Null until getLayoutId assigns it; every other method here relies on that call having run
     * first.
     */
    private PageStack contentController = null;


    public static void openNotice(Activity activity, String noticeId) {

        Intent intent = new Intent(activity, NoticeDetailActivity.class);
        // CLEAR_TOP reuses an instance already in the task and drops the activities above it,
        // instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_notice_id", noticeId);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    public static void openNoticeWithTitle(Activity activity, String noticeId, String title) {

        Intent intent = new Intent(activity, NoticeDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_notice_id", noticeId);
        intent.putExtra("tttalk_fragment_notice_title", title);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    @Override
    public void onInit() {
        finish();
        overridePendingTransition(R.anim.slide_zoom_in, R.anim.slide_to_right);
    }

    @Override
    protected int getLayoutId() {
        this.contentController = new OnePaneStack(this);
        return this.contentController.getLayoutId();
    }

    @Override
    public void onBackPressed() {
        // With a single page left there is nothing to pop, so the activity itself closes through
        // onInit.
        if (contentController.isSingle()) {
            ChatBaseFragment pageFragment = contentController.getFirstPage();
            if (pageFragment != null) {
                pageFragment.isAutoRefreshEnabled();
            }
            onInit();
        } else {
            ChatBaseFragment pageFragment = contentController.getFirstPage();
            // Pops only when the first page allows it; a null page or isLoadMoreEnabled returning
            // false makes back do nothing.
            if (pageFragment != null && pageFragment.isLoadMoreEnabled()) {
                // With auto refresh on and a page index other than 2, the pop is posted through
                // the UI thread poster and runs later; otherwise it happens at once.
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

        String id = intent.getStringExtra("tttalk_fragment_notice_id");
        // openNotice writes no title extra, so this is null on that path.
        String title = intent.getStringExtra("tttalk_fragment_notice_title");
        NoticeDetailFragment fragment = NoticeDetailFragment.newInstance(id, title);
        fragment.setListener(new NoticeDetailFragment.NoticeDetailListener() {
            @Override
            public void onBackClicked(NoticeDetailFragment fragment) {
                onBackPressed();
            }

            @Override
            public void onNoticeDeleted(String id) {
                // A deleted notice leaves nothing to show, so it is handled like a back press.
                onBackPressed();
            }
        });
        // Zero animation ids push the root page without a transition.
        contentController.pushPage(fragment, 0, 0);
    }

    @Override
    public int getInvalidId() {
        return 121;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
