/*
 * Hosts a single-pane page stack that starts with an ExtendMenuListFragment for the menu type
 * passed to start. getLayoutId builds the stack before onCreate uses it. Back presses close the
 * screen when one page remains and otherwise pop a page, and the list fragment's own back action
 * is routed through the same path.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.profile.ChatConnection;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.OnePaneStack;
import com.lorsatix.mthink.ui.PageStack;

public class ExtendMenuActivity extends TTTalkActivity {
    private PageStack contentController = null;
    private ChatConnection screenInfo = null;
    private int menuType = 10;

    public static void start(Activity activity, int type) {
        final Intent newIntent = new Intent(activity, ExtendMenuActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("tttalk_fragment_extnend_menu_type", type);
        activity.startActivity(newIntent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    @Override
    public void onInit() {
        finish();

        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected int getLayoutId() {
        // The stack is created here, and onCreate calls findViews on it, so this must have run
        // before onCreate reaches that call.
        contentController = new OnePaneStack(this);
        return contentController.getLayoutId();
    }

    @Override
    public void onBackPressed() {
        // With one page left, the activity closes instead of popping.
        if (contentController.isSingle()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onInit();
                }
            });
        }
        else {
            // No pop happens when this fragment is null or its isLoadMoreEnabled returns false.
            // When auto refresh is on and the page index is anything but 2, the pop is deferred;
            // otherwise it happens at once.
            final ChatBaseFragment currentFragment = contentController.getFirstPage();
            if (currentFragment != null &&
                    currentFragment.isLoadMoreEnabled()) {
                if (currentFragment.isAutoRefreshEnabled() &&
                        currentFragment.getPageIndex() != 2) {
                    // Pop later through the application's UI thread poster
                    TTTalkApplication.UiThreadPoster.post(new Runnable() {
                        @Override
                        public void run() {
                            contentController.popWithDefaultAnimation();
                        }
                    });
                }
                else {
                    contentController.popWithDefaultAnimation();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent getIntent = getIntent();
        // Defaults to 10, the same value as the field, when the extra is absent.
        menuType = getIntent.getIntExtra("tttalk_fragment_extnend_menu_type", 10);

        contentController.findViews();

        screenInfo = ChatConnection.getInstance(this);
        final ExtendMenuListFragment newFragment = ExtendMenuListFragment.newInstance(menuType);
        newFragment.setBackListener(new ExtendMenuListFragment.ExtendMenuBackListener() {
            @Override
            public void onBack(ExtendMenuListFragment listFragment) {
                onBackPressed();
            }
        });

        contentController.pushPage(newFragment, 0, 0);
    }

    @Override
    public int getInvalidId() {
        return 160;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
