/*
 * Drives a single-pane page stack: each page is a fragment added into the pane container found by
 * findViews, and index 0 of the inherited list is the visible top. Each push stores a transition
 * code on the page, commits a fragment transaction and only then records the page. Each pop reads
 * that code back to pick the reverse animation. findViews must run before pushPage, because adding
 * a page needs the pane layout.
 */
package com.lorsatix.mthink.ui;

import androidx.fragment.app.FragmentTransaction;

import com.lorsatix.mthink.activity.ChatBaseFragment;
import com.lorsatix.mthink.activity.TTTalkActivity;
import com.lorsatix.mthink.hywu.R;

public class OnePaneStack extends PageStack {

    protected PaneOneLayout paneLayout;

    public OnePaneStack(TTTalkActivity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.pane_one;
    }

    @Override
    public void findViews() {
        paneLayout = (PaneOneLayout) activity
                .findViewById(R.id.one_pane_layout);
    }

    @Override
    public ChatBaseFragment popWithDefaultAnimation() {
        // Needs a page on the stack, since its code is read without a null check. Codes 1 to 3
        // come from transitionFor, and any other code gets the same animations as 2.
        final ChatBaseFragment currentPage = getFirstPage();
        int pageIndex = currentPage.getPageIndex();
        switch (pageIndex) {
            case 1: {
                return removeFirstPage(R.anim.slide_from_left,
                        R.anim.slide_to_right);
            }
            case 2: {
                return removeFirstPage(R.anim.hold, R.anim.slide_to_bottom);
            }
            case 3: {
                return removeFirstPage(R.anim.slide_zoom_in,
                        R.anim.slide_to_right);
            }
        }

        return removeFirstPage(R.anim.hold, R.anim.slide_to_bottom);
    }

	@Override
	public ChatBaseFragment removeFirstPage(int enterAnim, int exitAnim) {
		final ChatBaseFragment currentPage = getFirstPage();
		if (currentPage != null) {
			final FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.setCustomAnimations(enterAnim, exitAnim);
			transaction.hide(currentPage);

			// Index 1 is the page beneath the top, so it is shown as the top page leaves.
			final ChatBaseFragment nextPage = getPage(1);
			if (nextPage != null) {
				transaction.show(nextPage);
			}
                transaction.remove(currentPage);
                if (!transaction.isEmpty()) {
                transaction.commit();
                fragmentManager.executePendingTransactions();
            }
            super.removeFirstPage(enterAnim, exitAnim);
        }
        return currentPage;
    }

    @Override
    public void pushPage(ChatBaseFragment page, int enterAnim, int exitAnim) {
        final ChatBaseFragment currentPage = getFirstPage();
        // A page with the same id as the top page is ignored unless the stack is locked.
        if (currentPage != null && !locked && currentPage.getInvalidId() == page.getInvalidId()) {
            return;
        }

        int transitionAn = transitionFor(enterAnim, exitAnim);
        page.setPageIndex(transitionAn);

        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Custom animations and show/hide are applied only when both animations are non-zero;
        // otherwise the new page is just added over the current one.
        if (enterAnim != 0 && exitAnim != 0) {
            transaction.setCustomAnimations(enterAnim, exitAnim);
            transaction.show(page);
            if (currentPage != null) {
                transaction.hide(currentPage);
            }
        }

        transaction.add(paneLayout.getOnePaneId(), page);
        if (!transaction.isEmpty()) {
            transaction.commit();
            fragmentManager.executePendingTransactions();
        }
        super.pushPage(page, enterAnim, exitAnim);
    }
}
