/*
 * Base fragment for chat screens. It provides intents for picking or capturing photos, helpers
 * that release, size and style views, snackbar styling, a page index, and plain-text sharing of a
 * feed item. It also supplies empty implementations of the ChatConnection.ChatListener callbacks,
 * so a subclass overrides only the events it handles. The photo helpers start system activities
 * under a caller-chosen request code, and the subclass's onActivityResult must match its results
 * by that code. getMode and canClose delegate to getPageIndex and isLoadMoreEnabled, so overriding
 * either of those also changes what getMode and canClose report.
 */
package com.lorsatix.mthink.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.profile.BackgroundTask;
import app.profile.ChatConnection;
import app.http.ServerApis;
import debug.Logger;
import app.response.ErrorResponse;
import app.settings.AppConfig;
import app.tags.TagParser;
import app.util.AppUtils;
import app.util.DisplayUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.view.material.widget.SnackBar;

import java.io.File;
import java.util.Calendar;

public class ChatBaseFragment extends Fragment implements ChatConnection.ChatListener{

    /**
     * One parser instance is reused by every shareMessage call; it turns tagged feed content into
     * a Spanned whose plain text is what gets shared.
     */
    private final TagParser htmlParser = new TagParser();

    /**
     * Protected, static and not final, so reassigning it in any subclass changes the value for
     * every instance at once.
     */
    protected static int noneCode = -1;

    /**
     * Sentinel -1, also returned by getInvalidId for callers that hold an instance instead of the
     * class.
     */
    public static final int invalidId = -1;

    /**
     * Launches a camera capture that writes into a freshly generated picture file and returns the
     * URI of that file, or null when no path could be generated or no activity handles the
     * chooser; the caller must keep the returned URI, because the image is read from it once the
     * result for reqCode arrives.
     */
    protected Uri pickPhotoFromCamera(final int reqCode) {
        try {
            final File newFile = FileLoader.generatePicturePath(TTTalkApplication.appContext);
            if (newFile != null) {
                Uri fileUri = Uri.fromFile(newFile);
                // On the versions AppConfig selects, the file is exposed through FileProvider as a
                // content URI; the authority string must match a provider declared as the package
                // name plus ".provider", or getUriForFile fails.
                if (AppConfig.isAndroid11OrLater()) {
                    fileUri = FileProvider.getUriForFile(getActivity(), TTTalkApplication.appContext.getPackageName()
                            + ".provider", newFile.getAbsoluteFile());
                }

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                // Wrapping in a chooser keeps the EXTRA_OUTPUT extra on the inner intent, so the
                // selected camera app still receives the output location.
                intent = Intent.createChooser(intent, getText(R.string.popup_title_pick_choose_photo));

                startActivityForResult(intent, reqCode);

                return fileUri;
            }
        } catch (android.content.ActivityNotFoundException ex) {
            // Logged and swallowed; execution falls through to return null, so callers must treat
            // null as "nothing was started".
            Logger.logException("MTHINK", "pickPhotoFromCamera - ActivityNotFoundException", ex);
            // eat exception
        }
        return null;
    }

    /**
     * Opens a chooser for picking images, allowing several to be selected when AppConfig reports
     * support; selected items come back with reqCode.
     */
    protected void pickMultiplePhotos(final int reqCode) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        // EXTRA_ALLOW_MULTIPLE is only added in this branch, so on the other path the picker falls
        // back to its single-selection default.
        if (AppConfig.isNotificationsSupported()) {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        } else {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        }

        startActivityForResult(
                Intent.createChooser(intent, getText(R.string.popup_title_pick_choose_photo)), reqCode);
    }

    /**
     * Same picker as pickMultiplePhotos, but multiple selection is explicitly turned off where the
     * extra is set.
     */
    protected void pickSinglePhoto(final int reqCode) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        if (AppConfig.isNotificationsSupported()) {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        } else {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        }
        startActivityForResult(
                Intent.createChooser(intent, getText(R.string.popup_title_pick_choose_photo)), reqCode);
    }

    /**
     * Recursively drops backgrounds and image drawables from a view tree so the bitmaps can be
     * reclaimed; a null view is ignored.
     */
    protected void releaseViewResources(final View view) {
        if (view == null) return;
        if (AppConfig.isNotificationsSupported()) {
            view.setBackground(null);
        } else {
            view.setBackgroundDrawable(null);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup container = (ViewGroup) view;
            // Children are visited before any are removed, so the loop index stays valid against
            // the count read here.
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                releaseViewResources(container.getChildAt(i));
            }
            // AdapterView rejects removeAllViews with UnsupportedOperationException, so its
            // children are cleaned but left attached.
            if (!(view instanceof AdapterView)) {
                container.removeAllViews();
            }
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
    }

    /**
     * The view must already carry layout params, for example from being inflated into a parent,
     * because they are read and changed in place before being set back.
     */
    protected void setViewSize(final View view, final int width, final int height) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Makes the button wrap its text horizontally and fill its parent's height, with 8dp of side
     * padding, no vertical padding and a transparent background, then sets the label from resId.
     */
    protected void styleButton(final Button button, final int resId) {
        setViewSize(button, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        button.setPadding(DisplayUtils.dpToPx(8.0F), 0, DisplayUtils.dpToPx(8.0F), 0);
        button.setBackgroundResource(android.R.color.transparent);
        button.setText(resId);
    }

    /**
     * Plain index with no range check; getMode returns it unchanged, so subclasses can use it as a
     * mode value.
     */
    private int pageIndex = 0;

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * Applies the single-line mobile style before setting the message, action text and listener,
     * then shows the bar.
     */
    protected void showSnackBar(SnackBar bar, int notifyResId, int actionResId, SnackBar.SnackBarActionListener listener) {

        bar.applyStyle(R.style.Material_Widget_SnackBar_Mobile_Single);

        bar.setMessage(notifyResId);
        bar.setActionText(actionResId);
        bar.setActionListener(listener);

        bar.show();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Empty ChatListener callbacks begin here; each does nothing until a subclass overrides it.
     */
    @Override
    public void onChannelsLoaded(BackgroundTask.TaskExecutor te, TTTalkContent.Channel[] channels) {

    }

    @Override
    public void onReplyResult(BackgroundTask.TaskExecutor te, int code, String error, long feedId, int replyCount) {

    }

    @Override
    public void onTaskError(BackgroundTask.TaskExecutor executor, String errorMessage) {

    }

    @Override
    public void onFeedPosted(BackgroundTask.TaskExecutor executor, String mcsFeedId, ServerApis.FeedPost feedPost) {

    }

    @Override
    public void onFeedUpdated(BackgroundTask.TaskExecutor executor, String mcsFeedId) {

    }

    @Override
    public void onFeedRead(BackgroundTask.TaskExecutor executor, String mcsFeedId) {

    }

    @Override
    public void onTagLoaded(String tagname, boolean done) {

    }

    @Override
    public void onFeedItemChanged(BackgroundTask.TaskExecutor te, TTTalkContent.FeedItem feedItem) { }

    @Override
    public void onPollUpdated(BackgroundTask.TaskExecutor te, TTTalkContent.Poll poll) {

    }

    @Override
    public void onPollCreated(BackgroundTask.TaskExecutor te, TTTalkContent.Poll poll) {

    }

    @Override
    public void onPollVoteResult(BackgroundTask.TaskExecutor te, int taskStatus, String pollId, boolean addOrRemove) {

    }

    @Override
    public void onFeedDeleted(BackgroundTask.TaskExecutor te, String mcsFeedId) {

    }

    @Override
    public void onFeedActionResult(BackgroundTask.TaskExecutor executor, String mcsFeedId, boolean success, int code) { }

    @Override
    public void onTaskStarted(BackgroundTask.TaskExecutor te) {

    }

    @Override
    public void onSyncCompleted(BackgroundTask.TaskExecutor te) {

    }

    @Override
    public void onTaskCancelled(BackgroundTask.TaskExecutor te) {

    }

    @Override
    public void onTaskCompleted(BackgroundTask.TaskExecutor te) {

    }

    @Override
    public void onExtendMenusLoaded(BackgroundTask.TaskExecutor te, TTTalkContent.ExtendMenu[] menuArray) {

    }

    @Override
    public void onGroupsLoaded(BackgroundTask.TaskExecutor te, TTTalkContent.GroupInfo[] grpInfo) {

    }

    @Override
    public void onUsersLoaded(BackgroundTask.TaskExecutor te, TTTalkContent.UserInfo[] usrInfo) {

    }

    @Override
    public void onErrorResponse(ErrorResponse errorMessage) {

    }

    @Override
    public void onChatRoomUpdated(BackgroundTask.TaskExecutor te, TTTalkContent.ChatRoom chatRoom) {

    }

    @Override
    public void onChatRoomLoaded(BackgroundTask.TaskExecutor te, TTTalkContent.ChatRoom chatRoom) {

    }

    @Override
    public void onChatRoomClosed(BackgroundTask.TaskExecutor te, TTTalkContent.ChatRoom chatRoom) {

    }

    /**
     * Share message with third-party app
     *
     * @param feed - feed data
     */
    protected BackgroundTask<Void, Void, Void> shareMessage(final TTTalkContent.FeedItem feed) {

        // The intent is built and the chooser started inside the Runnable handed to
        // BackgroundTask.runInBackground, and that task is returned so the caller can keep or
        // cancel it. Because getResources and getActivity are used, the fragment must still be
        // attached when it runs.
        return BackgroundTask.runInBackground(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(Intent.ACTION_SEND);

                // alternative subject by user title or content
                if (!TextUtils.isEmpty(feed.title)) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, feed.title);
                } else {
                    // Without a title, the summary stands in for the subject. A 20-character
                    // summary becomes its first 12 characters plus "...", 15 characters in all,
                    // while a summary of 12 characters or fewer is used as is.
                    String alternativeTitle = feed.summary;
                    if (alternativeTitle.length() > 12) {
                        final String subString = alternativeTitle.substring(0, 12);
                        alternativeTitle = String.format("%s...", subString);
                    }
                    intent.putExtra(Intent.EXTRA_SUBJECT, alternativeTitle);
                }
                intent.setType("text/plain");

                // Content type 1 is HTML, so Html.fromHtml strips the markup and only the text is
                // shared; any other type goes through the tag parser.
                if (feed.contentType == 1) {
                    // HTML content
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(feed.content).toString());
                } else {
                    // tagged content, converted by the tag parser
                    final Spanned spanned = htmlParser.toClickableSpanned(feed.content);
                    // A null result ends run early: the error is logged and no chooser is shown,
                    // so nothing is shared.
                    if (spanned == null) {
                        Logger.logError("TTTalkFragment","TAG PARSER - [NEVER GET HERE] feed content is null");
                        return;
                    }

                    String combineContent = spanned.toString();

                    // Read once, so both formatDate calls format against the same reference time.
                    final long nowInMillis = System.currentTimeMillis();

                    if (feed.hasCalendar()) {
                        // has calendar attach
                        final Calendar calendar = Calendar.getInstance();
                        // Both times are reduced to the start of their day, so the event counts as
                        // one day only when the two day starts match.
                        final long startDayInMillis = AppUtils.getDayStart(calendar, feed.startTime);
                        final long endDayInMillis = AppUtils.getDayStart(calendar, feed.endTime);
                        final StringBuilder calendarContent = new StringBuilder();
                        calendarContent.append("\n\n");
                        calendarContent.append(getResources().getString(R.string.feed_deatil_section_attach_calendar));
                        calendarContent.append("\n");
                        // The all-day label, prefixed by a space, doubles as a flag: an empty
                        // string means the event has start and end times to show.
                        String allDay = feed.allDay ? " " + getResources().getString(R.string.state_all_day) : "";
                        if (startDayInMillis == endDayInMillis) {
                            // same day
                            final String calendarDate = AppUtils.formatDate(getActivity(), feed.startTime, nowInMillis);
                            final String startTime = AppUtils.formatTime(getActivity(), feed.startTime);
                            final String endTime = AppUtils.formatTime(getActivity(), feed.endTime);

                            calendarContent.append(calendarDate);

                            // A timed same-day event adds the times on a second line, as in "date"
                            // then "start ~ end"; an all-day one appends the label after the date.
                            if (TextUtils.isEmpty(allDay)) {
                                calendarContent.append("\n");
                                calendarContent.append(String.format("%s ~ %s", startTime, endTime));
                            } else {
                                calendarContent.append(allDay);
                            }
                        } else {
                            // not same day
                            final String startDate = AppUtils.formatDate(getActivity(), feed.startTime, nowInMillis);
                            final String endDate = AppUtils.formatDate(getActivity(), feed.endTime, nowInMillis);
                            final String startTime = AppUtils.formatTime(getActivity(), feed.startTime);
                            final String endTime = AppUtils.formatTime(getActivity(), feed.endTime);

                            // Across days, a timed event gives "startDate startTime" and "endDate
                            // endTime" on two lines, while an all-day event gives "startDate
                            // label" and then endDate.
                            if (TextUtils.isEmpty(allDay)) {
                                // not all day
                                calendarContent.append(startDate);
                                calendarContent.append(" ");
                                calendarContent.append(startTime);
                                calendarContent.append(allDay);
                                calendarContent.append("\n");
                                calendarContent.append(endDate);
                                calendarContent.append(" ");
                                calendarContent.append(endTime);
                            } else {
                                // all day
                                calendarContent.append(startDate);
                                calendarContent.append(allDay);
                                calendarContent.append("\n");
                                calendarContent.append(endDate);
                            }
                        }
                        // The calendar block, opened by a blank line and its section heading, is
                        // appended after the feed text.
                        combineContent = combineContent + calendarContent.toString();
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, combineContent);
                }

                // The chooser title is a fixed literal, not a string resource.
                startActivity(Intent.createChooser(intent, "Share via"));
            }
        });
    }

    public int getInvalidId() {
        return invalidId;
    }

    /**
     * Default of false; subclasses that refresh on their own return true.
     */
    public boolean isAutoRefreshEnabled() {
        return false;
    }

    /**
     * Default of true; canClose returns the same value unless a subclass overrides one of the two.
     */
    public boolean isLoadMoreEnabled() {
        return true;
    }

    /**
     * Whether back may pop this page; subclasses answer through isLoadMoreEnabled.
     */
    public boolean canClose() {
        return isLoadMoreEnabled();
    }

    /**
     * Mode is the page index itself, so setPageIndex also changes what getMode reports.
     */
    public int getMode() {
        return getPageIndex();
    }

    /**
     * More no-op callbacks follow, down to the end of the class; to react to an event, a subclass
     * overrides the matching method.
     */
    @Override
    public void onFeedNotified(BackgroundTask.TaskExecutor te, String notifyId, TTTalkContent.FeedItem feed) {

    }

    @Override
    public void onNotificationReceived(int notifyType) {

    }

    @Override
    public void onTaskFailed(BackgroundTask.TaskExecutor te) {

    }

    @Override
    public void onTaskProgress(BackgroundTask.TaskExecutor te, int taskId) {

    }

    @Override
    public void onRefreshCompleted(BackgroundTask.TaskExecutor te) {

    }

    @Override
    public void onTaskResult(int taskResultCode) {

    }

    @Override
    public void onPollLoaded(BackgroundTask.TaskExecutor te, TTTalkContent.Poll poll) {

    }

    @Override
    public void onRequestResult(int taskResultCode) {

    }

    @Override
    public void onFeedListUpdated(BackgroundTask.TaskExecutor te, String feedId, TTTalkContent.FeedItem[] feedList) {

    }

    @Override
    public void onFeedListLoaded(BackgroundTask.TaskExecutor te, String feedId, TTTalkContent.FeedItem[] feedList) {

    }

    @Override
    public void onFeedInfoLoaded(BackgroundTask.TaskExecutor te, TTTalkContent.FeedItem feedInfo) {

    }

    @Override
    public void onFilesLoaded(BackgroundTask.TaskExecutor te, TTTalkContent.FileInfo[] fileList) {

    }
}
