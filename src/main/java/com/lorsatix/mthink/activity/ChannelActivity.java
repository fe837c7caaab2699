/*
 * Shows a stack of channel pages in a OnePaneStack. When launched with a channel id, the stack
 * holds a single channel detail page. Otherwise it holds a channel list, from which the user opens
 * details of unsubscribed channels or picks a subscribed channel to return as the result.
 * Subscription changes from any detail page are forwarded to ChatConnection. Back pops pages, and
 * when one page is left it finishes with RESULT_CANCELED through onInit.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.profile.ChatConnection;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneStack;
import com.lorsatix.mthink.ui.PageStack;

public class ChannelActivity extends TTTalkActivity {
    /**
     * Created in getLayoutId rather than here. onCreate and onBackPressed dereference it, so
     * getLayoutId must have run before either of them.
     */
    private PageStack contentView = null;
    private ChatConnection channelManager = null;
    private String channelId = null;

    @Override
    public int getInvalidId() {
        return 110;
    }

    /**
     * Returns the launching intent itself as the result, with the chosen channel added. RESULT_OK
     * is set before finish so the caller receives it.
     */
    private void finishWithChannel(TTTalkContent.Channel channel) {
        Intent result = getIntent();
        result.putExtra("tttalk_fragment_channel", channel);
        setResult(Activity.RESULT_OK, result);
        finish();

        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    public static void startWithChannelId(Activity activity, String channelId) {
        Intent intent = new Intent(activity, ChannelActivity.class);
        // The channel id extra puts onCreate into single-detail mode. CLEAR_TOP closes activities
        // above an existing instance in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_channel_id", channelId);
        activity.startActivity(intent);

        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    public static void startForResult(Activity activity, int requestCode) {
        // No channel id is added, so this launch opens the channel list and can finish with a
        // picked channel.
        Intent intent = new Intent(activity, ChannelActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    @Override
    protected int getLayoutId() {
        contentView = new OnePaneStack(this);
        return contentView.getLayoutId();
    }

    @Override
    public void onInit() {
        // Marks the result cancelled before finishing, so a caller started for result sees
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onBackPressed() {
        // With one page left, back finishes the activity through onInit. Otherwise a pop depends
        // on the state of the first page.
        if (contentView.isSingle()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onInit();
                }
            });
        }
        else {
            ChatBaseFragment fragment = contentView.getFirstPage();
            if (fragment != null) {
                // When the first page is null or has load-more disabled, back does nothing.
                if (fragment.isLoadMoreEnabled()) {
                    // With auto-refresh on and a page index other than 2, the pop is deferred to a
                    // later main-loop turn through UiThreadPoster. In every other case it happens
                    // at once.
                    if (fragment.isAutoRefreshEnabled() && fragment.getPageIndex() != 2) {
                        TTTalkApplication.UiThreadPoster.post(new Runnable() {
                            @Override
                            public void run() {
                                contentView.popWithDefaultAnimation();
                            }
                        });
                    }
                    else {
                        contentView.popWithDefaultAnimation();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        channelId = getIntent().getStringExtra("tttalk_fragment_channel_id");

        contentView.findViews();

        channelManager = ChatConnection.init(this);

        // A null or empty channel id selects list mode.
        if (!TextUtils.isEmpty(channelId)) {
            final ChannelDetailFragment detailFragment = ChannelDetailFragment.newInstance(channelId);
            detailFragment.setListener(new ChannelDetailFragment.ChannelDetailListener() {
                @Override
                public void onSubscribed(ChannelDetailFragment dialog, String channelId) {
                    // In detail mode, subscription changes go only to ChatConnection, since there
                    // is no list to update.
                    channelManager.setSubscribed(channelId, true);
                }

                @Override
                public void onClose(ChannelDetailFragment dialog) {
                    // Closing goes through onBackPressed, where a single remaining page ends the
                    // activity.
                    onBackPressed();
                }

                @Override
                public void onUnsubscribed(ChannelDetailFragment dialog, String channelId) {
                    channelManager.setSubscribed(channelId, false);
                }
            });
            contentView.pushPage(detailFragment, 0, 0);
        }
        else {
            // choose channel in channel list
            final ChannelListFragment fragment = ChannelListFragment.newInstance();
            fragment.setListener(new ChannelListFragment.ChannelListListener() {
                @Override
                public void onUnsubscribedChannelClick(ChannelListFragment channelList, TTTalkContent.Channel channel) {
                    // Unsubscribed channels open a detail page on top of the list instead of
                    // returning a result.
                    final ChannelDetailFragment detailFragment = ChannelDetailFragment.newInstance(channel.channelId);
                    detailFragment.setListener(new ChannelDetailFragment.ChannelDetailListener() {
                        @Override
                        public void onSubscribed(ChannelDetailFragment dialog, String channelId) {
                            // Each change updates both the list row and ChatConnection.
                            fragment.updateSubscribedState(channelId, true);
                            channelManager.setSubscribed(channelId, true);
                        }

                        @Override
                        public void onUnsubscribed(ChannelDetailFragment dialog, String channelId) {
                            fragment.updateSubscribedState(channelId, false);
                            channelManager.setSubscribed(channelId, false);
                        }

                        @Override
                        public void onClose(ChannelDetailFragment dialog) {
                            onBackPressed();
                        }
                    });
                    contentView.pushPage(detailFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
                }

                @Override
                public void onSubscribedChannelClick(ChannelListFragment channelList, TTTalkContent.Channel channel) {
                    // Picking an already subscribed channel ends the activity with that channel as
                    // the RESULT_OK result.
                    finishWithChannel(channel);
                }

                @Override
                public void onClose(ChannelListFragment channelList) {
                    onBackPressed();
                }
            });
            contentView.pushPage(fragment, 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
