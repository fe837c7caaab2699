/*
 * Keeps its own stack of fragments, newest at index 0, placed into a given container view and
 * optionally tied to a sliding menu. Each push commits a fragment transaction that shows the new
 * page and hides the current one, then records the page. Each pop hides and removes the top page,
 * reveals the page beneath, then drops it from the list. When no page sits on the other side of a
 * transition, the animation is played on the animationTarget view instead. The sliding menu is
 * disabled while pages are pushed and re-enabled once a pop empties the stack.
 */
package com.lorsatix.mthink.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.activity.ChatBaseFragment;
import com.lorsatix.mthink.activity.TTTalkActivity;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.view.slidingmenu.SlidingMenu;

import java.util.ArrayList;

public class SlidingPageStack {
    private FragmentManager fragmentManager = null;
    private ArrayList<ChatBaseFragment> pages = new ArrayList<ChatBaseFragment>();
    private View container;
    private View animationTarget;
    /**
     * Null until setSlidingMenu is called; hasSlidingMenu checks this before each use.
     */
    private SlidingMenu slidingMenu;

    public SlidingPageStack(TTTalkActivity activity, View container, View animationTarget) {
        fragmentManager = activity.getSupportFragmentManager();
        this.container = container;
        this.animationTarget = animationTarget;
    }

    private ChatBaseFragment removeFirstPage() {
        if (!pages.isEmpty()) {
            ChatBaseFragment page = pages.get(0);
            if (page != null) {
                pages.remove(0);
            }
            return page;
        }

        return null;
    }

    public ChatBaseFragment getFirstPage() {
        if (!pages.isEmpty()) {
            return pages.get(0);
        }

        return null;
    }

    public ChatBaseFragment getPage(int index) {
        int maxIndex = (pages.size() - 1);
        if (index >= 0 && maxIndex >= index) {
            return pages.get(index);
        }

        return null;
    }

    public ChatBaseFragment popWithDefaultAnimation() {
        ChatBaseFragment page = getFirstPage();
        // Needs a page on the stack. The code stored by pushPage picks the reverse animation: 1
        // slides back from the left, 3 zooms in, and 2 or any other code uses hold as the enter
        // animation with slide_to_bottom as the exit.
        int animIndex = page.getPageIndex();
        switch (animIndex) {
            case 1: {
                return popWithAnimation(R.anim.slide_from_left,
                        R.anim.slide_to_right);
            }
            case 2: {
                return popWithAnimation(R.anim.hold, R.anim.slide_to_bottom);
            }
            case 3: {
                return popWithAnimation(R.anim.slide_zoom_in,
                        R.anim.slide_to_right);
            }
        }

        return popWithAnimation(R.anim.hold, R.anim.slide_to_bottom);
    }

    public ChatBaseFragment popWithAnimation(int enterAnim, int exitAnim) {
        ChatBaseFragment page = getFirstPage();

        if (page != null) {

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            final ChatBaseFragment nextPage = getPage(1);

            transaction.setCustomAnimations(enterAnim, exitAnim);
            transaction.hide(page);
            if (nextPage != null) {
                transaction.show(nextPage);
            }else if(enterAnim!=0){
                Animation animation = AnimationUtils.loadAnimation(TTTalkApplication.appContext,enterAnim);
                animationTarget.startAnimation(animation);
            }
            transaction.remove(page);

            if (!transaction.isEmpty()) {
                transaction.commit();
                // Runs the transaction at once so the fragments match the list update below.
                fragmentManager.executePendingTransactions();
            }

            removeFirstPage();

            // Re-enables the menu only when the last page has been popped.
            if (hasSlidingMenu() && isEmpty()) {
                slidingMenu.setSlidingMenuEnabled(true);
            }
        }
        return page;
    }

    public void pushPage(ChatBaseFragment page, int enterAnim, int exitAnim) {
        final ChatBaseFragment currentPage = getFirstPage();
        // Pushing a page whose id equals the top page's id is ignored; unlike OnePaneStack, there
        // is no lock to bypass this.
        if (currentPage != null && currentPage.getInvalidId() == page.getInvalidId()) {
            return;
        }

        int transitionAn = PageStack.transitionFor(enterAnim, exitAnim);
        page.setPageIndex(transitionAn);

        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(enterAnim, exitAnim);
        transaction.show(page);
        if (currentPage != null) {
            transaction.hide(currentPage);
        } else if (exitAnim != 0) {
            Animation animation = AnimationUtils.loadAnimation(TTTalkApplication.appContext, exitAnim);
            animationTarget.startAnimation(animation);
        }

        transaction.add(container.getId(), page);

        if (!transaction.isEmpty()) {
            transaction.commit();
            fragmentManager.executePendingTransactions();
        }

        addPage(page);
        if (hasSlidingMenu()) {
            slidingMenu.setSlidingMenuEnabled(false);
        }
    }

    private void addPage(ChatBaseFragment page) {
        pages.add(0, page);
    }

    public boolean hasSlidingMenu() {
        return slidingMenu != null;
    }

    public boolean isEmpty() {
        return pages.isEmpty();
    }

    public void setSlidingMenu(SlidingMenu slidingMenu) {
        this.slidingMenu = slidingMenu;
    }

}
