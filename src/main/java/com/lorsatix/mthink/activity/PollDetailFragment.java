/*
 * Shows one poll, and lets the user vote on it or see its results; it works either from a
 * parcelled poll that is refreshed from the server, or as a preview built from a JSON draft.
 * onCreate fills the shared poll field from the arguments. onCreateView binds the header, computes
 * pollState and, outside preview, schedules a detail request; that request's callback replaces
 * poll, recomputes pollState and rebuilds the question views in contentLayout. addPollItems picks
 * each view's binding from pollState, so pollState must be set before it runs. Submitting either
 * hands the preview to the listener, or reads answers back from contentLayout's children, posts
 * them and replays the questions as animated results.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.common.NotificationController;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.ItemPollObjective;
import com.lorsatix.mthink.ui.view.ItemPollOptChoice;
import com.lorsatix.mthink.ui.view.ItemPollSubjective;
import com.lorsatix.mthink.ui.view.ItemPollVSObjective;
import com.lorsatix.mthink.ui.view.material.widget.SnackBar;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.HttpRequests;
import app.http.ServerApis;
import app.http.TaskUtils;
import app.http.UploadCallback;
import debug.Logger;
import app.ui.popup.ActionMenu;
import app.profile.ChatConnection;
import app.response.AbstractPollResponse;
import app.response.ErrorResponse;
import app.response.PollDetailResponse;
import app.response.PollUserGroupResponse;
import app.response.PollVoteResponse;
import app.response.ResponseBase;
import app.response.StatusResponse;
import app.settings.AppConfig;
import app.util.AppUtils;
import app.util.InputUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports back to its host only through the OnPollActionListener given to setListener; every call
 * site checks the listener for null, so the fragment runs without one.
 */
public class PollDetailFragment extends ChatBaseFragment {
    private final static String TAG = "PollDetailFragment";

    /**
     * onClose fires from the left title button and after a successful menu action; onShowDetail
     * fires when a subjective question asks for more; onSubmitPreview fires from the submit button
     * in preview mode.
     */
    public interface OnPollActionListener {
        void onClose(PollDetailFragment f);
        void onShowDetail(String groupId, TTTalkContent.Poll poll, TTTalkContent.Poll.PollInfo item);
        void onSubmitPreview(PollDetailFragment f);
    }
    /**
     * Static, so it is shared by every instance; onCreateView stores the latest inflater here, and
     * addPollItems and addPollItemsAnimated use it to inflate question views.
     */
    private static LayoutInflater inflater = null;
    private PollDetailFragment.OnPollActionListener listener = null;
    private Activity activity = null;

    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private View titleLayout = null;

    private TextView pollTitleView = null;
    private TextView pollContentView = null;
    private TextView pollPeriodView = null;
    private TextView ddaysView = null;
    private TextView senderNameView = null;
    private ImageView userPhotoView = null;
    private View voteCountLayout = null;
    private TextView voteCountView = null;
    private TextView unvoteCountView = null;

    private ScrollView scrollView = null;
    private ViewGroup contentLayout = null;
    private BaseDialog loadingDialog = null;
    private SnackBar snackBar = null;
    // vote view
    private View submitLayout = null;
    private Button submitButton = null;

    /**
     * Process-wide store used to look up the group's theme, sender profiles and the poll's
     * notification.
     */
    private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();

    private RequestManager glideManager = null;
    private NotificationController pollReadTracker = null;
    private ChatConnection pollDatabase = null;

    /**
     * Comes from the arguments in onCreate and is replaced whole by the server copy in the detail
     * callback; click handlers and callbacks read whichever object is current when they run.
     */
    private TTTalkContent.Poll poll = null;
    // 1: voting, 2: showing results, 3: neither
    private int pollState = 3;
    /**
     * getStatusText measures the remaining time from this creation moment, not from the current
     * clock, so the countdown text does not change while the fragment stays open.
     */
    private long loadTime = 0;
    /**
     * The device account email acts as the user id in every request and is compared with the
     * poll's sender id in isMyPoll.
     */
    private final String userId = AppConfig.DeviceInfo.getEmail();

    /**
     * Holds the detail, menu and vote tasks so isHttpTaskRunning can block duplicate retries; the
     * voter-list requests are not stored here.
     */
    private HttpRequests.HttpTaskAsync httpTask = null;
    private String groupId = null;
    /**
     * True when built by newPreviewInstance; it hides the menu and vote counts, skips all network
     * loading and turns submit into a hand-off to the listener.
     */
    private boolean previewMode = false;

    @Override
    public boolean isAutoRefreshEnabled() {
        // Returns the result of hiding the soft keyboard when attached; detached fragments answer
        // false without touching the activity.
        if (isAdded()) return InputUtils.hideKeyboardFromActivity(activity);
        else return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments is used without a null check, so the fragment must be created through
        // newInstance or newPreviewInstance.
        super.onCreate(savedInstanceState);

        activity = getActivity();
        glideManager = ImageLoader.requestManagerFor(this);

        pollReadTracker = NotificationController.getInstance(activity);
        pollDatabase = ChatConnection.getInstance(activity);

        Bundle arguments = getArguments();
        groupId = arguments.getString("tttalk_fragment_group_id");
        previewMode = arguments.getBoolean("tttalk_fragment_poll_preview", false);

        // Preview arguments carry a JSON string, which parsePreviewPoll turns into a poll; an
        // empty string leaves poll null, and so does a parse failure.
        if (previewMode) {
            String jsonNotify = arguments.getString("tttalk_fragment_poll");

            if (!TextUtils.isEmpty(jsonNotify)) {
                poll = parsePreviewPoll(jsonNotify);
            }
        } else {
            // In normal mode the poll travels as a Parcelable under the same key that preview mode
            // uses for its string.
            poll = arguments.getParcelable("tttalk_fragment_poll");
        }

        // Captured once here; see loadTime for how the status countdown uses it.
        loadTime = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.poll_detail_fragment, container, false);
        // Saved into the static field so the item builders, which run later from callbacks, can
        // inflate question rows.
        PollDetailFragment.inflater = inflater;
        if (Logger.enabled) Logger.d(TAG, "onCreateView - create view of NoticeListFragment");

        titleLayout = ViewFinder.findChildView(view, R.id.layout_title);
        titleText = (TextView)ViewFinder.findChildView(titleLayout, R.id.title_title_text);
        leftButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_left_button);
        rightButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_right_button);

        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);

        // The more menu appears only on the viewer's own poll outside preview, and only while the
        // poll state is 1 or 2; for example, the sender's poll in state 3 keeps the button
        // invisible.
        if (previewMode || !isMyPoll()) {
            rightButton.setVisibility(View.INVISIBLE);
        } else {
            switch (poll.state) {
            case 1:
            case 2:
                rightButton.setBackgroundResource(R.drawable.btn_title_more_selector);
                rightButton.setVisibility(View.VISIBLE);
                break;
            default:
                rightButton.setVisibility(View.INVISIBLE);
            }
        }

        titleText.setText(R.string.poll_title);

        TTTalkContent.GroupInfo group = null;

        // The title background takes the group's palette color only when the group id is non-empty
        // and the store knows the group; otherwise the layout's own background stays.
        if (!TextUtils.isEmpty(groupId)) {
            group = contentStore.findGroup(groupId);
        }

        if (group != null) {
            final View titleBackground = ViewFinder.findChildView(titleLayout, R.id.title_background);
            titleBackground.setBackgroundColor(AppConfig.paletteColor(group.themeColor));
        }

        snackBar = (SnackBar)ViewFinder.findChildView(view, R.id.error_snack_bar);
        scrollView = (ScrollView)ViewFinder.findChildView(view, R.id.scroll_view);
        contentLayout = (ViewGroup)ViewFinder.findChildView(view, R.id.layout_content);

        View headerView = ViewFinder.findChildView(view, R.id.layout_header);
        pollTitleView = (TextView)ViewFinder.findChildView(headerView, R.id.poll_title);
        pollContentView = (TextView)ViewFinder.findChildView(headerView, R.id.poll_content);
        pollPeriodView = (TextView)ViewFinder.findChildView(headerView, R.id.poll_period);
        senderNameView = (TextView)ViewFinder.findChildView(headerView, R.id.poll_sender_name);
        userPhotoView = (ImageView)ViewFinder.findChildView(headerView, R.id.user_photo_image);
        ddaysView = (TextView)ViewFinder.findChildView(headerView, R.id.poll_ddays);

        voteCountLayout = ViewFinder.findChildView(headerView, R.id.layout_vote_count);
        voteCountView = (TextView)ViewFinder.findChildView(headerView, R.id.txt_vote_count);
        unvoteCountView = (TextView)ViewFinder.findChildView(headerView, R.id.txt_unvote_count);
        // The counts stay invisible until the detail response fills them, which never happens in
        // preview.
        voteCountView.setVisibility(View.INVISIBLE);
        unvoteCountView.setVisibility(View.INVISIBLE);
        voteCountView.setOnClickListener(clickListener);
        unvoteCountView.setOnClickListener(clickListener);

        pollTitleView.setText(poll.title);
        pollContentView.setText(poll.content);
        senderNameView.setText(poll.senderName);

        // Both dates are formatted in every case, but the period text is set only for a positive
        // start time; a draft with no startDatetime parses to 0 and keeps the layout's default
        // text.
        final String startDate = AppUtils.formatDate(activity, new Date(poll.startTime));
        final String endDate = AppUtils.formatDate(activity, new Date(poll.endTime));

        if (poll.startTime > 0) {
            pollPeriodView.setText(String.format("%s ~ %s", startDate, endDate));
        }

        // The sender photo path goes through resolveUrl before loading, and it is tied to this
        // fragment's Glide manager.
        ImageLoader.displayUserThumb(
                glideManager,
                ServerApis.resolveUrl(poll.senderPhoto),
                userPhotoView);

        submitLayout = ViewFinder.findChildView(view, R.id.layout_submit);
        submitButton = (Button)ViewFinder.findChildView(view, R.id.btn_poll_submit);
        submitButton.setOnClickListener(this.clickListener);

        // Preview forces pollState 3, so addPollItems uses the voted and unanswered bindings; it
        // shows submit labelled as send and issues no request.
        if (previewMode) {
            voteCountLayout.setVisibility(View.INVISIBLE);
            pollState = 3;

            submitLayout.setVisibility(View.VISIBLE);
            submitButton.setText(R.string.action_poll_send);

            if (Logger.enabled) Logger.d(TAG, "onCreateView - mIsPreView=TRUE");
            ddaysView.setText(R.string.poll_stopped);

            addPollItems(poll);
        } else {
            // Outside preview the first render uses the cached poll's state; the server copy may
            // change it once the detail request returns.
            pollState = getPollState(poll);

            if (pollState == 1) submitLayout.setVisibility(View.VISIBLE);
            else submitLayout.setVisibility(View.GONE);

            if (Logger.enabled) Logger.d(TAG, "onCreateView - mPollState="
                    + pollState +", isVoted=" + poll.isVoted + ", state=" + poll.state);
            ddaysView.setText(getStatusText(poll));

            // Posted through the scroll view, so the request starts 300 ms later on the UI thread
            // after the view is attached; request id 1 is what routes the reply to the detail
            // branches of pollRequestListener.
            this.scrollView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // request 1: poll detail
                    httpTask = ServerApis.fetchPollItem(
                            activity, 1,
                            poll.pollId, userId,
                            pollRequestListener);
                }
            }, 300);
        }

        return view;
    }

    // Returns 1 when the user can vote, 2 when results are shown, 3 otherwise
    private int getPollState(TTTalkContent.Poll poll) {
        if (Logger.enabled) Logger.d(TAG,
                "getPollState - mIsVoted=" + poll.isVoted
                + ", mIsMyPoll=" + poll.isMyPoll
                + ", mState=" + poll.state
                );

        if (!poll.isVoted) { // 안했을때
            if (poll.isMyPoll) {
                if (Logger.enabled) Logger.i(TAG, "getPollState - [STATE_RESULT] mIsMyPoll=TRUE");
                return 2;
            }

            if (poll.state == 2) {
                if (Logger.enabled) Logger.i(TAG, "getPollState - [STATE_VOTE] mIsVoted=FALSE, mState=QUEST_STATE_GOING");
                return 1;
            }

            if (poll.state == 3
                    || poll.state == 4) {
                if (Logger.enabled) Logger.i(TAG, "getPollState - [STATE_RESULT] mIsVoted=FALSE, mState=QUEST_STATE_FINISHED");
                return 2;
            }
        } else { // 이미 했을때
            if (poll.isVoted && (
                    poll.state == 2
                    || poll.state == 4
                    || poll.state == 3)
            ) {
                if (Logger.enabled) Logger.i(TAG, "getPollState - [STATE_RESULT] mIsVoted=TRUE, mState=QUEST_STATE_GOING|QUEST_STATE_FINISHED");
                return 2;
            }
        }

        return 3;
    }

    /**
     * States 4 and 5 read as stopped, 3 as complete and 1 as pending. Any other state shows
     * endTime minus loadTime as a duration: an end 90 minutes after load passes 5,400,000 ms.
     */
    private String getStatusText(TTTalkContent.Poll poll) {
        if (poll.state == 4 || poll.state == 5) {
            return activity.getResources().getString(R.string.poll_stopped);
        } else if (poll.state == 3) {
            return activity.getResources().getString(R.string.poll_complete);
        } else if (poll.state == 1) {
            return activity.getResources().getString(R.string.poll_vote_pending);
        } else {
            return AppUtils.formatDuration(activity, poll.endTime - loadTime);
        }
    }

    // 1: VS objective, 2: subjective, 3: objective, 0: other
    private int getItemType(View view) {
        if (view instanceof ItemPollObjective) {
            return 3;
        } else if (view instanceof ItemPollSubjective) {
            return 2;
        } else if (view instanceof ItemPollVSObjective) {
            return 1;
        } else {
            return 0;
        }
    }

    private boolean isHttpTaskRunning() {
        // The warning is logged even when debug logging is off, so a blocked retry always leaves a
        // trace.
        boolean running = TaskUtils.isRunning(httpTask);

        if (running){
            Logger.w(TAG, "isHttpTaskRunning - HttpTask is running !!!!");
        }
        return running;
    }

    private boolean isMyPoll() {
        // Null poll or sender id counts as not mine, so the menu stays hidden for polls with no
        // sender.
        return this.poll != null && this.poll.senderId != null
                && userId.equals(this.poll.senderId);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Logger.enabled) Logger.i(TAG, "onResume- Fragment " + PollDetailFragment.TAG);


        if (poll != null && poll.pollId != null) {
            // On every resume this clears any system notification for the open poll, so one that
            // arrives while the screen is shown is removed the next time it resumes.
            pollReadTracker.cancelPollNotification(poll.pollId);
        }
    }

    @Override
    public int getInvalidId() {
        return 27;
    }

    public void setListener(PollDetailFragment.OnPollActionListener l) {
        this.listener = l;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shared by the title buttons, the vote count labels and the submit button; it dispatches on
     * the clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.title_left_button) {
                if (listener != null) {
                    listener.onClose(PollDetailFragment.this);
                }
            } else if ( id == R.id.title_right_button ) {
                ActionMenu menu = new ActionMenu(activity);

                // A poll in state 1 offers the delete item, and every other state offers the stop
                // item; only one of the two is ever added.
                if (poll.state == 1) { // 투표전인경우
                    menu.addItem(new ActionMenu.ActionMenuItem(R.string.poll_menu_delete));

                } else {
                    menu.addItem(new ActionMenu.ActionMenuItem(R.string.poll_menu_stop));
                }

                menu.setListener(new ActionMenu.ActionMenuListener() {
                    @Override
                    public void onItemSelected(ActionMenu sender, ActionMenu.ActionMenuItem item) {
                        // One callback serves both menu actions: onStart shows the loading dialog,
                        // both outcomes dismiss it, and the body is parsed as a StatusResponse.
                        UploadCallback l = new UploadCallback() {
                                                @Override
                                                public ResponseBase parseResponse(int requestId, String url, String content) {
                                                    return ResponseBase.create(StatusResponse.class, content);
                                                }
                                                @Override
                                                public void onFailure(int requestId, int errorCode, ErrorResponse response) {
                                                    // response.message is read inside the try, so any
                                                    // exception while building the error dialog is only
                                                    // logged.
                                                    if (loadingDialog != null) loadingDialog.dismiss();

                                                    try {
                                                        DialogHelper.create(
                                                                activity,
                                                                4278190080L,
                                                                response.message,
                                                                null).show();
                                                    } catch (Exception e) {
                                                        Logger.e(TAG, "onHttpSendSuccess - [requestPollDelete] Exception=" + e.getMessage(), e);
                                                    }
                                                }
                                                @Override
                                                public void onSuccess(int requestId, String url,  ResponseBase r) {
                                                    if (loadingDialog != null) loadingDialog.dismiss();
                                                    try {
                                                        StatusResponse response = (StatusResponse)r;
                                                        // Success needs both a response that did not fail
                                                        // and an explicit success flag; anything else shows
                                                        // the invalid-response dialog and keeps the poll.
                                                        if (response.isFailed() || !response.isSuccess()) { // 비정상 응답
                                                            DialogHelper.create(
                                                                    activity,
                                                                    4278190080L,
                                                                    R.string.error_network_invalid_reponse,
                                                                    null).show();
                                                        } else {
                                                            // Both menu actions remove the poll from the local
                                                            // database and close the screen once the server
                                                            // confirms.
                                                            pollDatabase.deletePoll(poll);
                                                            if (listener != null) listener.onClose(PollDetailFragment.this);
                                                        }
                                                    } catch (Exception e) {
                                                        Logger.e(TAG, "onHttpSendSuccess - [Delete Poll] Exception=" + e.getMessage(), e);
                                                    }
                                                }
                                                @Override
                                                public void onStart(int requestId, String url) {
                                                    showLoading();
                                                }};
                        // The delete item sends fetchPollDone and the other item sends
                        // deletePollSymp; both use request id 0 and share the callback above.
                        if (item.id == R.string.poll_menu_delete) { // 삭제인경우
                            httpTask = ServerApis.fetchPollDone(
                                    activity,
                                    0,
                                    poll.pollId, userId,
                                    l);
                        } else {
                            httpTask = ServerApis.deletePollSymp(
                                    activity,
                                    0,
                                    poll.pollId, userId,
                                    l);
                        }
                    }
                });

                // The popup is anchored to the title bar, and 5 is passed through as given.
                menu.show(PollDetailFragment.this.titleLayout, 5);

            } else if ( id == R.id.btn_poll_submit) {
                try {
                    if (previewMode) {
                        if (Logger.enabled) Logger.d(TAG, "onClick - [R.id.btn_poll_submit] submit preview");
                        // The draft is not posted here; the listener decides what sending a
                        // preview means.
                        if ( listener != null ) listener.onSubmitPreview(PollDetailFragment.this);
                    } else {
                        // buildVoteData has already shown a dialog when it returns null, so the
                        // empty check only stops the request.
                        String jsonVoteData = buildVoteData();

                        if (TextUtils.isEmpty(jsonVoteData)) {
                            Logger.w(TAG, "onClick - [R.id.btn_poll_submit] jsonVoteData NULL");
                            return;
                        }

                        if (Logger.enabled) Logger.d(TAG, "onClick - [R.id.btn_poll_submit] jsonVoteData=" + jsonVoteData);

                        httpTask = ServerApis.fetchPollJoin(
                                activity,
                                0,
                                jsonVoteData,
                                new UploadCallback() {
                                    @Override
                                    public ResponseBase parseResponse(int requestId, String url, String content) {
                                        // The vote response is built around the current poll
                                        // object; that same object is later redrawn and passed to
                                        // updatePoll.
                                        return new PollVoteResponse(poll).parse(content);
                                    }
                                    @Override
                                    public void onFailure(int requestId, int errorCode, ErrorResponse response) {
                                        if (loadingDialog != null) loadingDialog.dismiss();
                                        try {
                                            DialogHelper.create(
                                                    activity,
                                                    4278190080L,
                                                    response.message,
                                                    null).show();
                                        } catch (Exception e) {
                                            Logger.e(TAG, "onHttpSendSuccess - [requestPollVotePost] Exception=" + e.getMessage(), e);
                                        }
                                    }

                                    @Override
                                    public void onSuccess(int requestId, String url, ResponseBase r) {
                                        if (loadingDialog != null) loadingDialog.dismiss();

                                        // On success, in order: the badge counter is lowered by
                                        // one, the page scrolls to the top, the submit bar slides
                                        // out, the questions are rebuilt as animated results after
                                        // 300 ms, and the poll is saved.
                                        if (!r.isFailed()) {

                                            final AppConfig.BadgeCounter badgeCounter = AppConfig.BadgeCounter.getInstance();
                                            badgeCounter.addLikeCount(-1);

                                            scrollView.smoothScrollTo(0, 0);

                                            Animation ani = AnimationUtils.loadAnimation(activity,
                                                    R.anim.slide_to_bottom);

                                            ani.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {}
                                                @Override
                                                public void onAnimationRepeat(Animation animation) {}
                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    // A view animation does not change layout, so
                                                    // without this GONE the bar would reappear at its
                                                    // old place when the slide ends.
                                                    submitLayout.setVisibility(View.GONE);
                                                }
                                            });

                                            submitLayout.startAnimation(ani);
                                            // The 300 ms delay lets the scroll and slide get under
                                            // way before the old question views are removed.
                                            scrollView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    contentLayout.removeAllViews();
                                                    addPollItemsAnimated(poll);
                                                }
                                            }, 300);

                                            pollDatabase.updatePoll(poll);
                                        } else {
                                            DialogHelper.create(activity, 4278190080L,
                                                    R.string.error_network_invalid_reponse,
                                                    null).show();
                                        }
                                    }

                                    @Override
                                    public void onStart(int requestId, String url) {
                                        showLoading();
                                    }
                                }
                        );
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "[R.id.btn_poll_submit] Exception=" + e.getMessage(), e);
                }
            } else if ( R.id.txt_vote_count == id ) {
                // Request id 2 sends the voter list query with "1"; the reply goes to the voter
                // branch of pollRequestListener, which opens the member popup.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // request 2: voter list
                        ServerApis.joinPoll(activity, 2, poll.pollId, "1", pollRequestListener);
                    }
                }, 300);
            } else if ( R.id.txt_unvote_count == id ) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The same query with "0" asks for those who have not voted; neither query
                        // is kept in httpTask.
                        ServerApis.joinPoll(activity, 2, poll.pollId, "0", pollRequestListener);
                    }
                }, 300);
            }
        }
    };

    /**
     * Forwards a subjective question to the host together with the group id and the poll current
     * at click time.
     */
    private ItemPollSubjective.OnMoreTextClickListener showMoreListener = new ItemPollSubjective.OnMoreTextClickListener() {
        @Override
        public void onSubjectiveClick(TTTalkContent.Poll.SubjectiveQuestion question) {
            if (Logger.enabled) Logger.d(TAG, "onShowMore - question=" + question.itemName);

            if (listener != null) listener.onShowDetail(groupId, poll, question);
        }
    };

    /**
     * Output shape: {"pollId":..., "userId":..., "items":[{"pollItemNo":n,"pollAnswer":...},
     * ...]}, with one entry per child in on-screen order. The first unanswered question shows a
     * dialog naming that item and returns null, and nothing is sent.
     */
    private String buildVoteData() throws JSONException {
        JSONObject jsonVoteData = new JSONObject();

        jsonVoteData.put("pollId", poll.pollId);
        jsonVoteData.put("userId", userId);

        JSONArray jsonItems = new JSONArray();
        // The array is put before it is filled; the object keeps a reference to this same array,
        // so the answers added in the loop appear in the output.
        jsonVoteData.put("items", jsonItems);

        for (int k = 0; k < contentLayout.getChildCount(); k++) {
            View child = contentLayout.getChildAt(k);

            switch (this.getItemType(child)) {
            case 1:
                ItemPollVSObjective vsObjectiveItem = (ItemPollVSObjective) child;
                TTTalkContent.Poll.PollQuestion vsObjectiveQuestion = vsObjectiveItem.getQuestion();

                if (vsObjectiveQuestion != null) {
                    // For VS and objective rows the answer pair gives the item number in first and
                    // the answer in second, so both come from the question model and not from the
                    // view.
                    Pair joinAnswer = vsObjectiveQuestion.getVsAnswer();

                    if (joinAnswer == null) {
                        final String message = getResources().getString(R.string.poll_message_invalidate, vsObjectiveQuestion.itemName);

                        DialogHelper.create(activity, 4278190080L, message, null).show();
                        return null;
                    }

                    JSONObject answer = new JSONObject();
                    answer.put("pollItemNo", joinAnswer.first);
                    answer.put("pollAnswer", joinAnswer.second);
                    jsonItems.put(answer);
                }
                break;

            case 2:
                ItemPollSubjective subjectiveItem = (ItemPollSubjective)child;
                TTTalkContent.Poll.PollItem subjectiveQuestion = subjectiveItem.getQuestion();

                // Rows whose view holds no question are skipped silently instead of being treated
                // as unanswered.
                if (subjectiveQuestion != null) {
                    // Subjective answers come from the view's text, and the item number from the
                    // question; an empty text counts as missing.
                    String subjectiveAnswer = subjectiveItem.getVoteAnswerText();

                    if (TextUtils.isEmpty(subjectiveAnswer)) {
                        final String message = getResources().getString(R.string.poll_message_invalidate, subjectiveQuestion.itemName);

                        DialogHelper.create(activity, 4278190080L, message, null).show();
                        return null;
                    }

                    JSONObject answer = new JSONObject();
                    answer.put("pollItemNo", subjectiveQuestion.itemNo);
                    answer.put("pollAnswer", subjectiveAnswer);
                    jsonItems.put(answer);
                }
                break;

            case 3:
                ItemPollObjective objectiveItem = (ItemPollObjective)child;
                TTTalkContent.Poll.PollObjectiveItem objectiveQuestion = (TTTalkContent.Poll.PollObjectiveItem) objectiveItem.getQuestion();

                if (objectiveQuestion != null) {
                    Pair joinAnswer = objectiveQuestion.getObjectiveAnswer();

                    if (joinAnswer == null) {
                        final String message = getResources().getString(R.string.poll_message_invalidate, objectiveQuestion.itemName);

                        DialogHelper.create(activity, 4278190080L, message, null).show();
                        return null;
                    }

                    JSONObject answer = new JSONObject();
                    answer.put("pollItemNo", joinAnswer.first);
                    answer.put("pollAnswer", joinAnswer.second);
                    jsonItems.put(answer);
                }
                break;

            default:
                break;
            }
        }

        return jsonVoteData.toString();
    }

    /**
     * These argument keys must stay in step with the ones onCreate reads; the poll key holds a
     * Parcelable here and a string in the preview factory.
     */
    public static PollDetailFragment newInstance(String groupId, TTTalkContent.Poll poll) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("tttalk_fragment_poll_preview", false);
        arguments.putString("tttalk_fragment_group_id", groupId);
        arguments.putParcelable("tttalk_fragment_poll", poll);

        PollDetailFragment f = new PollDetailFragment();
        f.setArguments(arguments);
        return f;
    }

    /**
     * The group id is still passed so the preview can take the group's title color.
     */
    public static PollDetailFragment newPreviewInstance(String groupId, String jsonPoll) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("tttalk_fragment_poll_preview", true);
        arguments.putString("tttalk_fragment_group_id", groupId);
        arguments.putString("tttalk_fragment_poll", jsonPoll);

        PollDetailFragment f = new PollDetailFragment();
        f.setArguments(arguments);
        return f;
    }

    /**
     * Builds a poll from a draft. Sender fields come from the device profile; the poll is marked
     * as unvoted, owned by the user and in state 1. Missing numbers default to 0 and missing
     * strings to empty. Any exception, including one from a missing items or opts array, is logged
     * and gives null.
     */
    private TTTalkContent.Poll parsePreviewPoll(String jsonPoll) {
        try {
            TTTalkContent.Poll poll = new TTTalkContent.Poll();
            JSONObject jBody = new JSONObject(jsonPoll);
            poll.title = jBody.optString("pollTitle");
            poll.content = jBody.optString("pollContent");
            poll.startTime = jBody.optLong("startDatetime", 0);
            poll.endTime = jBody.optLong("endDatetime", 0);
            poll.senderId = userId;
            poll.senderName = AppConfig.DeviceInfo.getSignature();
            poll.senderPhoto = AppConfig.DeviceInfo.getAvatarUrl();
            poll.isVoted = false;
            poll.isMyPoll = true;
            poll.state = 1;

            JSONArray jsonItems = jBody.optJSONArray("items");

            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);

                final String type = jsonItem.optString("pollItemType");

                // Uses the same type codes as addPollItems: 1 VS, 3 objective, 2 subjective; items
                // of any other type are dropped from the preview.
                switch (AbstractPollResponse.itemType(type)) {
                case 1:
                    TTTalkContent.Poll.PollQuestion vsQuestion = new TTTalkContent.Poll.PollQuestion();
                    vsQuestion.itemNo = jsonItem.optInt("pollItemNo");
                    vsQuestion.itemName = jsonItem.optString("pollItemName");
                    JSONArray jsonVsOptions = jsonItem.getJSONArray("opts");

                    for (int j = 0; j < jsonVsOptions.length(); j++) {
                        JSONObject jsonVSOption = jsonVsOptions.getJSONObject(j);
                        TTTalkContent.Poll.PollOption option = new TTTalkContent.Poll.PollOption();

                        option.optNo = jsonVSOption.optInt("pollOptNo");
                        option.optContent = jsonVSOption.optString("pollOptContent");
                        // Only a checkYn of exactly 1 counts as checked; an absent value reads as
                        // 0 and leaves the option unchecked.
                        option.checked = jsonVSOption.optInt("checkYn") == 1;
                        option.answerCount = jsonVSOption.optInt("pollAnswerCnt", 0);
                        option.answerRate = jsonVSOption.optInt("pollAnswerRt", 0);
                        vsQuestion.addOption(option);
                    }

                    poll.addItem(vsQuestion);
                    break;

                case 3:
                    TTTalkContent.Poll.PollObjectiveItem objectiveItem = new TTTalkContent.Poll.PollObjectiveItem();
                    objectiveItem.itemNo = jsonItem.optInt("pollItemNo");
                    objectiveItem.itemName = jsonItem.optString("pollItemName");
                    JSONArray jsonObjOptions = jsonItem.getJSONArray("opts");

                    for (int j = 0; j < jsonObjOptions.length(); j++) {
                        JSONObject jsonOption = jsonObjOptions.getJSONObject(j);
                        TTTalkContent.Poll.PollOption objectiveOption = new TTTalkContent.Poll.PollOption();

                        objectiveOption.optNo = jsonOption.optInt("pollOptNo");
                        objectiveOption.optContent = jsonOption.optString("pollOptContent");
                        objectiveOption.checked = jsonOption.optInt("checkYn") == 1;
                        objectiveOption.answerCount = jsonOption.optInt("pollAnswerCnt", 0);
                        objectiveOption.answerRate = jsonOption.optInt("pollAnswerRt", 0);
                        objectiveItem.addOption(objectiveOption);
                    }

                    poll.addItem(objectiveItem);
                    break;

                case 2:
                    TTTalkContent.Poll.PollSubjectiveItem subjectiveItem = new TTTalkContent.Poll.PollSubjectiveItem();

                    subjectiveItem.itemNo = jsonItem.optInt("pollItemNo");
                    subjectiveItem.itemName = jsonItem.optString("pollItemName");
                    // A draft may carry a subjective answer already; absent, optString gives an
                    // empty string.
                    subjectiveItem.answer = jsonItem.optString("pollAnswer");
                    poll.addItem(subjectiveItem);
                    break;

                default:
                    // Unknown question type
                    break;
                }
            }

            return poll;
        } catch (Exception e) {
            Logger.e(TAG, "parseCompose - Exception=" + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Creates a dialog only when none exists, so several onStart calls in a row share one dialog.
     * It cannot be cancelled while a request runs, and the dismiss listener clears the field so
     * the next request builds a fresh one.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogFactory.create(activity);
            loadingDialog.setContentView(R.layout.layout_loading);
            loadingDialog.setCancelable(false);
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    loadingDialog = null;
                }
            });

            loadingDialog.show();
        }
    }


    /**
     * Handles both the poll detail request (id 1) and the voter list requests (id 2), and tells
     * them apart by request id in every method.
     */
    private UploadCallback pollRequestListener = new UploadCallback() {
        @Override
        public ResponseBase parseResponse(int requestId, String url, String r) {
            if (requestId == 1) {
                final ResponseBase ret = ResponseBase.create(PollDetailResponse.class, r);
                try {
                    Logger.d(TAG, "onHttpSendResponse - mPollState=1");

                    // The notification is marked read only while the poll is votable and the body
                    // parsed without failure; the lookup uses findNotification with 5 and the poll
                    // id.
                    if (pollState == 1 &&
                            !ret.isFailed() && poll != null && !TextUtils.isEmpty(poll.pollId)) {
                        TTTalkContent.Notification notification = contentStore.findNotification(5, poll.pollId);
                        Logger.d(TAG, "onHttpSendResponse - notification.mIsRead = " + notification.isRead);

                        if (!notification.isRead) {
                            notification.markAsRead(activity);
                            Logger.d(TAG, "onHttpSendResponse - mPoll.mPollId=" + poll.pollId);
                        }
                    }

                    // Runs for every detail response, failed or not; an exception here is only
                    // logged, and the parsed response is still returned.
                    pollDatabase.markPollRead(poll.pollId);
                } catch (Exception e) {
                    Logger.e(TAG, "onHttpSendResponse - Exception=" + e.getMessage(), e);
                }
                return ret;
            } else if (requestId == 2) {
                return ResponseBase.create(PollUserGroupResponse.class, r);
            }
            // Requests with any other id get no parsed response.
            return null;
        }

        @Override
        public void onStart(int requestId, String url) {
            showLoading();
        }

        @Override
        public void onSuccess(int requestId, String url, ResponseBase r) {
            // The dialog is dismissed first so it closes even if the handling below throws.
            if (loadingDialog != null) loadingDialog.dismiss();

            try {
                if (requestId == 1) {
                    if (!r.isFailed()) {
                        TTTalkContent.Poll receivedPoll = ((PollDetailResponse) r).getPoll();

                        // A reply for a different poll id is ignored, so a stale response cannot
                        // overwrite the screen.
                        if (poll.pollId.equals(receivedPoll.pollId)) {
                            // When the cached poll has no sender name, the sender's name and photo
                            // come from the content store's user entry, if one exists.
                            if (TextUtils.isEmpty(poll.senderName) && !TextUtils.isEmpty(receivedPoll.senderId)) {
                                TTTalkContent.UserInfo userInfo = contentStore.findUser(receivedPoll.senderId);

                                if (userInfo != null) {
                                    senderNameView.setText(userInfo.name);
                                    ImageLoader.displayUserThumb(
                                            glideManager,
                                            ServerApis.resolveUrl(userInfo.photoUrl),
                                            userPhotoView);
                                }
                            }

                            poll = receivedPoll;
                            pollTitleView.setText(poll.title);
                            pollContentView.setText(poll.content);

                            final String startDate = AppUtils.formatDate(activity, new Date(poll.startTime));
                            final String endDate = AppUtils.formatDate(activity, new Date(poll.endTime));

                            pollPeriodView.setText(String.format("%s ~ %s", startDate, endDate));
                            ddaysView.setText(getStatusText(receivedPoll));
                            // voters and electors yet to vote; a tap lists them
                            voteCountView.setText(Integer.toString(poll.joinCount));
                            // Unvoted count is electors minus joiners; 12 electors with 5 joins
                            // shows 5 and 7.
                            unvoteCountView.setText(Integer.toString(poll.electorCount - poll.joinCount));
                            voteCountView.setVisibility(View.VISIBLE);
                            unvoteCountView.setVisibility(View.VISIBLE);

                            // The state is recomputed from the server copy: a cached unvoted poll
                            // in state 2 renders as voting, and a server reply with isVoted true
                            // switches it to results and hides submit.
                            pollState = getPollState(poll);
                            if (pollState == 1) submitLayout.setVisibility(View.VISIBLE);
                            else submitLayout.setVisibility(View.GONE);

                            // Old question views are cleared before the rebuild so that rows are
                            // not duplicated; a hidden poll ends up with no question rows.
                            contentLayout.removeAllViews();
                            if (!receivedPoll.isHidden()) addPollItems(receivedPoll);
                        }
                    }
                } else if (requestId == 2) {
                    PollUserGroupResponse response = (PollUserGroupResponse)r;
                    // The member popup opens only for a non-empty list, with a single space as its
                    // title.
                    if (response.getUserGroupIds() != null && response.getUserGroupIds().size() > 0)
                        MemberPopActivity.startWithTitle(activity, response.getUserGroupIds(), " ");
                }
            } catch (Exception e) {
                Logger.e(TAG, "onHttpSendSuccess - [Detail Poll] Exception=" + e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(int requestId, int errorCode, ErrorResponse response) {
            // Failures of both request ids offer the same retry, which refetches the poll detail
            // with request id 1.
            final SnackBar.SnackBarActionListener l = new SnackBar.SnackBarActionListener() {
                @Override
                public void onAction(SnackBar control,
                        int code) {
                    // Drops the tap while the stored task still runs, so repeated taps do not
                    // stack requests.
                    if (isHttpTaskRunning()) return;

                    final Runnable task = new Runnable() {
                                        @Override
                                        public void run() {
                                            httpTask = ServerApis.fetchPollItem(
                                                    activity, 1,
                                                    poll.pollId, userId,
                                                    pollRequestListener);
                                        }
                                    };

                    // The refetch runs 200 ms after the tap, posted through the snack bar's view.
                    snackBar.postDelayed(task, 200);
                }
            };

            showSnackBar(snackBar, R.string.error_network_not_available,
                    R.string.action_retry,
                    l);

            // The request id is handed to the snack bar with setError.
            snackBar.setError(requestId);

            if (loadingDialog != null) loadingDialog.dismiss();
        }
    };


    /**
     * Builds one view per item in model order, picking the view by type code and the binding by
     * pollState (1 voting, 2 results, other voted). Rows are inflated with no parent, so addView
     * gives them default layout params.
     */
    private void addPollItems(TTTalkContent.Poll poll) {
        for (TTTalkContent.Poll.PollItem i : poll.getItems()) {
            switch (i.getType()) {
            case 1:
                final TTTalkContent.Poll.PollQuestion vsQuestion = (TTTalkContent.Poll.PollQuestion)i;
                final ItemPollVSObjective vsObjective = (ItemPollVSObjective)inflater.inflate(
                        R.layout.item_poll_vs_objective, null);

                vsObjective.setQuestion(vsQuestion);
                vsObjective.setSectionTitle(vsQuestion.itemName);

                // Photos load only when the online status setting is on; the VS row takes one
                // photo per side.
                if (AppConfig.UserSettings.isOnlineStatusShown()) {
                    vsObjective.loadPhotos(
                            glideManager,
                            vsQuestion.getLeftOption().photoUrl,
                            vsQuestion.getRightOption().photoUrl);
                }

                switch (pollState) {
                case 1:
                    vsObjective.bindVoting(vsQuestion);
                    break;

                case 2:
                    vsObjective.bindResult(vsQuestion);
                    break;

                default:
                    vsObjective.bindVoted(vsQuestion);
                    break;
                }

                contentLayout.addView(vsObjective);
                break;

            case 3:
                TTTalkContent.Poll.PollObjectiveItem objectiveQuestion = (TTTalkContent.Poll.PollObjectiveItem)i;
                final ItemPollObjective objective = (ItemPollObjective) inflater.inflate(
                        R.layout.item_poll_objective, null);

                objective.setQuestion(objectiveQuestion);
                // This path uses the choice title; the animated result path uses getResultTitle
                // instead.
                objective.setChoiceTitle(objectiveQuestion.choiceTitle);
                objective.setSectionTitle(objectiveQuestion.itemName);

                if (AppConfig.UserSettings.isOnlineStatusShown()) objective.loadPhoto(
                        glideManager,
                        i.photoUrl);

                // Each option gets its own choice row numbered by optNo and bound with the same
                // pollState rule as its question.
                for (TTTalkContent.Poll.PollOption opt : objectiveQuestion.getOptions()) {
                    ItemPollOptChoice choice = (ItemPollOptChoice) inflater.inflate(R.layout.item_poll_opt_choice, null);
                    choice.setOptNumber(opt.optNo);

                    switch (pollState) {
                    case 1:
                        choice.bindVoteOption(opt);
                        break;

                    case 2:
                        choice.bindResult(opt);
                        break;

                    default:
                        choice.bindVoted(opt);
                        break;
                    }

                    objective.addOptChoice(choice);
                }

                contentLayout.addView(objective);
                break;

            case 2:
                TTTalkContent.Poll.PollSubjectiveItem subjectiveQuestion = (TTTalkContent.Poll.PollSubjectiveItem)i;
                final ItemPollSubjective subjective = (ItemPollSubjective) inflater.inflate(
                        R.layout.item_poll_subjective, null);

                subjective.setQuestion(subjectiveQuestion);
                subjective.setSectionTitle(subjectiveQuestion.itemName);
                // Subjective rows report clicks to showMoreListener, which forwards them to the
                // host.
                subjective.setOnClickSubjective(showMoreListener);
 
                if (AppConfig.UserSettings.isOnlineStatusShown()) subjective.loadPhoto(
                        glideManager,
                        i.photoUrl);

                switch (pollState) {
                case 1:
                    subjective.bindEditable(subjectiveQuestion);
                    break;

                case 2:
                    subjective.bindAnswered(subjectiveQuestion);
                    break;

                default:
                    subjective.bindUnanswered(subjectiveQuestion);
                    break;
                }

                contentLayout.addView(subjective);

                break;
            default:
                // Unknown question type
            }
        }
    }

    /**
     * Redraws every question with result bindings whatever pollState holds, and loads no photos.
     * Each question view gets its own layout animation, so its child rows slide in one after
     * another when first laid out.
     */
    private void addPollItemsAnimated(TTTalkContent.Poll poll) {
        for (TTTalkContent.Poll.PollItem i : poll.getItems()) {
            switch (i.getType()) {
            case 1:
                final TTTalkContent.Poll.PollQuestion vsQuestion = (TTTalkContent.Poll.PollQuestion)i;
                final ItemPollVSObjective vsObjective = (ItemPollVSObjective)inflater.inflate(
                        R.layout.item_poll_vs_objective, null);

                vsObjective.setQuestion(vsQuestion);
                vsObjective.setSectionTitle(vsQuestion.itemName);

                vsObjective.bindResult(vsQuestion);
                vsObjective.setLayoutAnimation(createLayoutAnimation());

                contentLayout.addView(vsObjective);
                break;

            case 3:
                TTTalkContent.Poll.PollObjectiveItem objectiveQuestion = (TTTalkContent.Poll.PollObjectiveItem)i;
                final ItemPollObjective objective = (ItemPollObjective) inflater.inflate(
                        R.layout.item_poll_objective, null);

                objective.setQuestion(objectiveQuestion);
                // Objective questions show their result title here, not the choice title used
                // before voting.
                objective.setChoiceTitle(objectiveQuestion.getResultTitle());
                objective.setSectionTitle(objectiveQuestion.itemName);
                objective.setLayoutAnimation(createLayoutAnimation());

                for (TTTalkContent.Poll.PollOption opt : objectiveQuestion.getOptions()) {
                    ItemPollOptChoice choice = (ItemPollOptChoice)inflater.inflate(R.layout.item_poll_opt_choice, null);
                    choice.setOptNumber(opt.optNo);

                    choice.bindResult(opt);
                    objective.addOptChoice(choice);
                }

                contentLayout.addView(objective);
                break;

            case 2:
                TTTalkContent.Poll.PollSubjectiveItem subjectiveQuestion = (TTTalkContent.Poll.PollSubjectiveItem)i;
                final ItemPollSubjective subjective = (ItemPollSubjective) inflater.inflate(
                        R.layout.item_poll_subjective, null);

                subjective.setQuestion(subjectiveQuestion);
                subjective.setSectionTitle(subjectiveQuestion.itemName);
                subjective.setOnClickSubjective(showMoreListener);
                subjective.bindAnswered(subjectiveQuestion);
                subjective.setLayoutAnimation(createLayoutAnimation());

                contentLayout.addView(subjective);
                break;

            default:
                // Unknown question type
            }
        }
    }

    /**
     * Fades in over 50 ms while sliding from one own-width to the right into place over 350 ms.
     * The set runs 350 ms, so a delay of 0.5 starts each child 175 ms after the previous one: the
     * third child starts at 350 ms.
     */
    private LayoutAnimationController createLayoutAnimation() {
        final AnimationSet set = new AnimationSet(true);
        
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);
  
        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(350);
        set.addAnimation(animation);

        return new LayoutAnimationController(set, 0.5f);        
    }

}
