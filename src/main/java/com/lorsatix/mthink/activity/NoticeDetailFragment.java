/*
 * Shows one notice in detail. When the view is created it requests the notice content from the
 * server through httpCallback. That callback shows a loading dialog on start and marks the notice
 * read while parsing. On success it fills the title, sender, date, read count, body and
 * attachments, and on failure it reacts to the server's error code. The title bar's more button
 * opens a delete menu that confirms the choice, calls the server and, on success, removes the
 * notice locally and tells the host through NoticeDetailListener. Attachment taps confirm the
 * download, check storage permission on older platforms and hand the file to the shared attachment
 * manager, whose receiver and listener are registered in onCreate and removed in onDestroy.
 */
package com.lorsatix.mthink.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.common.NotificationController;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.HeaderNoticeDetatil;
import com.lorsatix.mthink.ui.view.material.widget.SnackBar;
import com.lorsatix.mthink.ui.view.webview.ScrollTouchView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import app.settings.AppConfig;
import app.profile.AttachmentManager;
import app.profile.ChatConnection;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.dialog.PopupDialogs;
import app.http.HttpRequests;
import app.http.ServerApis;
import app.http.TaskUtils;
import app.http.UploadCallback;
import debug.Logger;
import app.ui.popup.ActionMenu;
import app.settings2.SettingsStore;
import app.response.ErrorResponse;
import app.response.NoticeDetailResponse;
import app.response.ResponseBase;
import app.response.StatusResponse;
import app.util.AppUtils;

/**
 * {@link NoticeDetailFragment}는 공지사항 상세 화면을 보여주기 위한 클래스이다.
 */

public class NoticeDetailFragment extends ChatBaseFragment {

    /**
     * Log tag shared by every Logger call in this class.
     */
    private static final String TAG = "NoticeDetailFragment";

    /** 공지사항 리스너 */
    public interface NoticeDetailListener {
        /** 백버튼을 눌렀을 때 */
        void onBackClicked(NoticeDetailFragment fragment);
        /** 공지사항이 삭제되었을 때 */
        void onNoticeDeleted(String noticeId);
    }

    /**
     * Captured in onCreate and used by every dialog, request and permission check below, so none
     * of them may run before onCreate.
     */
    private Activity activity = null;

    private View titleLayout = null;
    private TextView titleText = null;

    private Button leftButton = null;
    private Button rightButton = null;

    private TextView noticeTitleText = null;
    private TextView senderText = null;
    private TextView dateText = null;
    private TextView readCountText = null;

    private SnackBar errorSnackBar = null;

    /**
     * Both values are read from the arguments in onCreate. noticeId is what gets sent to the
     * server, marked read, deleted and used to cancel the notification.
     */
    private String noticeTitle = null;
    private String noticeId = null;

    private TTTalkContent.ContentStore noticeStore = TTTalkContent.ContentStore.getInstance();
    /**
     * Set in onCreate. onResume uses it to cancel the system notification for this notice.
     */
    private NotificationController readTracker = null;
    /**
     * Set in onCreate. It records the read state in parseResponse and onSuccess and deletes the
     * notice after a successful delete request.
     */
    private ChatConnection noticeDatabase = null;
    /**
     * Badge counter that onSuccess lowers by one when the notice comes back unread.
     */
    private AppConfig.BadgeCounter preferences = AppConfig.BadgeCounter.getInstance();
    /**
     * Read once when the fragment is constructed and sent with every notice content request, both
     * the first one and the retries.
     */
    private final String apiKey = AppConfig.DeviceInfo.getEmail();

    /**
     * Handle of the latest content request. isHttpTaskRunning checks it so a retry tap does not
     * start a second request while one is still running.
     */
    private HttpRequests.HttpTaskAsync httpTask = null;
    private NoticeDetailListener listener = null;
    /**
     * Set to the current time in onCreate and passed to AppUtils.formatDate as the reference time,
     * so dates are formatted against when the screen opened, not when the data arrived.
     */
    private long openTime = 0;
    /**
     * Non-null only while a loading dialog is showing. Its dismiss listener sets it back to null,
     * so every dismiss path lets the next onStart create a new one.
     */
    private BaseDialog loadingDialog = null;
    private HeaderNoticeDetatil headerView = null;
    private ScrollTouchView scrollView = null;


    /** 파일 첨부 관리자 */
    private AttachmentManager attachmentManager = AttachmentManager.getInstance();

    /**
     * 네트워크에 동작에 따라 반응을 하는  Callback 함수
     */
    private UploadCallback httpCallback = new UploadCallback() {
        // Branches on response.code, the server's error code, not on httpCode. Codes 40106, 40122
        // and 40123 show a link dialog that ends the app when clicked. Code 40047 shows a blocking
        // message. Every other code shows a retry snack bar.
        @Override
        public void onFailure(int taskId, int httpCode, ErrorResponse response) {
            switch (response.code) {
                case 40106:
                    PopupDialogs.showLinkDialog(activity, response, new DialogHelper.DialogClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.moveTaskToBack(true);
                            // finishAndRemoveTask exists only from API 21, hence the SDK_INT > 20
                            // guard. Older devices rely on moveTaskToBack and the process kill
                            // alone.
                            if (Build.VERSION.SDK_INT > 20) {
                                activity.finishAndRemoveTask();
                            }
                            // Killing this process ends the app, so nothing queued after this
                            // click runs.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    break;
                case 40123:
                case 40122:
                    PopupDialogs.showLinkDialog(activity, response, new DialogHelper.DialogClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.moveTaskToBack(true);
                            if (Build.VERSION.SDK_INT > 20) {
                                activity.finishAndRemoveTask();
                            }
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    break;
                case 40047:
                    // Dismiss the spinner before showing the message dialog.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    Dialog dialog = DialogHelper.create(activity, 4278190080L, response.message, new DialogHelper.DialogClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (listener != null) {
                                    listener.onBackClicked(NoticeDetailFragment.this);
                                }
                            }
                        }
                    });
                    // Not cancelable, so the user has to press a button. Only the positive button
                    // asks the host to go back, and any other button just closes the dialog.
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                default:
                    // Any other error shows a snack bar whose retry action repeats the original
                    // content request.
                    showSnackBar(errorSnackBar, R.string.error_network_not_available, R.string.action_retry, new SnackBar.SnackBarActionListener() {
                        @Override
                        public void onAction(SnackBar snackBar, int actionId) {
                            // A tap while a request is still in flight is ignored, so repeated
                            // taps do not stack up parallel requests.
                            if (isHttpTaskRunning()) {
                                return;
                            }
                            // After a 200 ms delay posted on the snack bar view, the request is
                            // sent again with the same arguments as in onCreateView and the same
                            // callback. Its result therefore goes through this same failure and
                            // success handling.
                            errorSnackBar.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    httpTask = ServerApis.fetchNoticeContent(activity, 0, apiKey, noticeId, SettingsStore.getInstance(activity).getMqttClientId() , httpCallback);
                                }
                            }, 200);
                        }
                    });
                    errorSnackBar.setError(taskId);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    break;
            }

        }

        // A dialog is created only when none is showing. A retry that starts while the old dialog
        // is still up keeps that dialog instead of stacking a second one.
        @Override
        public void onStart(int taskId, String path) {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialogFactory.create(activity);
                loadingDialog.setContentView(R.layout.layout_loading);
                loadingDialog.setCancelable(false);
                // Clearing the field on dismiss keeps the null check in onStart correct no matter
                // which path dismissed the dialog.
                loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        loadingDialog = null;
                    }
                });
                loadingDialog.show();
            }
        }

        // Builds the NoticeDetailResponse from the JSON. If the response is not failed and its
        // detail has a non-empty id with read == false, the notice is marked read in the local
        // store. Exceptions are only logged, and the response is still returned so the success or
        // failure handling can decide what to do.
        @Override
        public ResponseBase parseResponse(int taskId, String path, String json) {
            NoticeDetailResponse response = ResponseBase.create(NoticeDetailResponse.class, json);
            try {
                if (!response.isFailed()) {
                    TTTalkContent.Notice notice = response.getDetail();
                    if (notice != null && !TextUtils.isEmpty(notice.id)) {
                        if (!notice.read) {
                            noticeDatabase.markNoticeRead(noticeId);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "onHttpSendResponse - Exception=" + e.getMessage(), e);
            }
            return response;
        }

        // Closes the spinner and then fills the header views from the detail. Any exception, such
        // as a null detail, is logged, and the fields not yet set keep their previous text.
        @Override
        public void onSuccess(int taskId, String path, ResponseBase response) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            try {
                TTTalkContent.NoticeDetail notice = ((NoticeDetailResponse)response).getDetail();
                noticeTitleText.setText(notice.title);
                senderText.setText(notice.senderName);

                dateText.setText(AppUtils.formatDate(activity, notice.createdTime, openTime));
                // A count of zero or less is shown as "-". For example, 0 shows "-", while 1234
                // shows whatever AppUtils.formatCount(1234) returns, inserted into the same
                // reader-count string.
                if (notice.readCount <= 0) {
                    readCountText.setText(getResources().getString(R.string.feed_deatil_reader_count, "-"));
                } else {
                    readCountText.setText(getResources().getString(R.string.feed_deatil_reader_count, AppUtils.formatCount(notice.readCount)));
                }
                showNoticeDetail(notice);
                // The attachment list is set only when the notice has attachments. Otherwise the
                // header keeps its default state.
                if (notice.hasAttachments()) {
                    headerView.setFileAttach(notice.getAttachments());
                }

                // The read flag comes from the server response, so an unread notice lowers the
                // badge count once here and is marked read by its detail id.
                if (!notice.read) {
                    preferences.addFollowCount(-1);
                    noticeDatabase.markNoticeRead(notice.id);
                }
            } catch (Exception e) {
                Logger.error(TAG, "onHttpSendSuccess - Exception=" + e.getMessage(), e);
            }
        }
    };

    /**
     * Content that is not raw goes through AppUtils.formatContent before loading, and raw content
     * is loaded unchanged. If loading throws, the formatted version is loaded as a fallback, so
     * raw content that fails is retried in formatted form.
     */
    private void showNoticeDetail(TTTalkContent.NoticeDetail noticeDetail) {
        try {
            if (!noticeDetail.isRaw) {
                headerView.loadContent(AppUtils.formatContent(noticeDetail.content));
            } else {
                headerView.loadContent(noticeDetail.content);
            }
        } catch (Exception e) {
            Logger.error(TAG, "loadDataWithFeed - Exception=" + e.getMessage(), e);
            headerView.loadContent(AppUtils.formatContent(noticeDetail.content));
        }
    }

    /**
     * Shared by the title buttons and the read count text. The left button asks the host to go
     * back, the right button opens a one-item delete menu, and a click with any other id matches
     * no branch.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.title_left_button) {
                if (listener != null) {
                    listener.onBackClicked(NoticeDetailFragment.this);
                }
            } else if (id == R.id.title_right_button) {
                ActionMenu dialog = new ActionMenu(activity);
                dialog.addItem(new ActionMenu.ActionMenuItem(R.string.action_delete));
                dialog.setListener(new ActionMenu.ActionMenuListener() {
                    @Override
                    public void onItemSelected(ActionMenu dialog, ActionMenu.ActionMenuItem item) {
                        if (item.id == R.string.action_delete) {
                            // Deletion goes ahead only after this confirmation. Only the positive
                            // button proceeds, and every button closes the dialog first.
                            DialogHelper.create(activity, 4278190335L, R.string.message_delete_question, new DialogHelper.DialogClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // Kept as a final local so the nested callback can dismiss
                                        // it on both success and failure. Because it is not
                                        // cancelable, the user cannot interact until the server
                                        // answers.
                                        final BaseDialog progress = LoadingDialogFactory.create(activity);
                                        progress.setCancelable(false);
                                        progress.show();

                                        // Server request for this noticeId. The response is parsed
                                        // as a StatusResponse, and only a status that is not
                                        // failed leads to the local deletion.
                                        ServerApis.fetchNotice(activity, 0, noticeId, new UploadCallback() {
                                            @Override
                                            public void onFailure(int taskId, int httpCode, ErrorResponse response) {
                                                progress.dismiss();
                                                try {
                                                    // Shows the server's own message. An exception while
                                                    // showing it, for example once the activity is gone,
                                                    // is only logged.
                                                    Dialog dialog = DialogHelper.create(activity, 4278190080L, response.message, null);
                                                    dialog.show();
                                                } catch (Exception e) {
                                                    Logger.error(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
                                                }
                                            }

                                            @Override
                                            public ResponseBase parseResponse(int taskId, String path, String json) {
                                                return ResponseBase.create(StatusResponse.class, json);
                                            }

                                            @Override
                                            public void onStart(int taskId, String path) {

                                            }

                                            @Override
                                            public void onSuccess(int taskId, String path, ResponseBase response) {
                                                progress.dismiss();

                                                // The local record is removed only after the server
                                                // reports success, and then the host receives the
                                                // deleted id.
                                                if (!response.isFailed()) {
                                                    // 공지 사항 삭제
                                                    noticeDatabase.deleteNotice(noticeId);
                                                    if (listener != null) {
                                                        listener.onNoticeDeleted(noticeId);
                                                    }
                                                } else {
                                                    // A failed status shows a generic server error
                                                    // string instead of any message from the response.
                                                    Dialog dialog = DialogHelper.create(activity, 4278190080L, R.string.error_network_server_runtime, null);
                                                    dialog.show();
                                                }
                                            }
                                        });
                                    }
                                }
                            }).show();
                        }
                    }
                });
                // The menu is anchored to the title bar and aligned to the right, next to the more
                // button.
                dialog.show(titleLayout, Gravity.RIGHT);
            }
        }
    };

    /**
     * Registered in onCreate and removed in onDestroy. Both callbacks are empty, so this fragment
     * takes no action when a download completes or fails.
     */
    private AttachmentManager.FeedDownloadListener attachmentListener = new AttachmentManager.FeedDownloadListener() {

        @Override
        public void onDownloadCompleted(TTTalkContent.NoticeDetail.AttachmentInfo info) {
        }

        @Override
        public void onDownloadFailed(TTTalkContent.NoticeDetail.AttachmentInfo info, int position) {
        }
    };


    /**
     * Delegates to TaskUtils.isRunning on the last content request and logs a warning when it
     * returns true, so skipped retries leave a trace in the log.
     */
    private boolean isHttpTaskRunning() {
        boolean isRunning = TaskUtils.isRunning(httpTask);
        if (isRunning) {
            Logger.warn(TAG, "isHttpTaskRunning - HttpTask is running !!!!");
        }
        return isRunning;
    }

    @Override
    public int getInvalidId() {
        return 26;
    }

    /**
     * Stores the id and title in the arguments bundle under the keys that onCreate reads back.
     * Arguments are kept by the framework when the fragment is recreated.
     */
    public static NoticeDetailFragment newInstance(String noticeId, String title) {
        Bundle args = new Bundle();
        args.putString("tttalk_fragment_notice_id", noticeId);
        args.putString("tttalk_fragment_notice_title", title);

        NoticeDetailFragment fragment = new NoticeDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are used without a null check, so the fragment must be created through
        // newInstance.
        Bundle args = getArguments();
        if (Logger.enabled) {
            Logger.debug(TAG, "onCreate - FeedDetailFragment create");
        }

        // Becomes null if the key is missing. onResume guards against an empty id, but the
        // requests below send it as is.
        noticeId = args.getString("tttalk_fragment_notice_id", null);

        // Bundle.getString with a default also returns the default when the stored value is null.
        // For example, newInstance(id, null) ends up showing the side_menu_notice string.
        noticeTitle = args.getString("tttalk_fragment_notice_title", getString(R.string.side_menu_notice));

        activity = getActivity();

        // Registers the attachment manager's receiver against this activity. onDestroy unregisters
        // it with getActivity().
        AttachmentManager.getInstance().registerReceiver(activity);

        attachmentManager.addListener(attachmentListener);

        readTracker = NotificationController.getInstance(activity);
        noticeDatabase = ChatConnection.getInstance(activity);
        // Captured once per fragment creation, so a retry later on still formats dates against
        // this same moment.
        openTime = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.notice_detail_fragment, container, false);

        if (Logger.enabled) {
            Logger.debug(TAG, "onCreateView - create view of ChattListFragment");
        }

        titleLayout = ViewFinder.findChildView(view, R.id.layout_title);
        titleText = (TextView)ViewFinder.findChildView(titleLayout, R.id.title_title_text);
        leftButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_left_button);
        rightButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_right_button);
        // The right button starts out hidden in the layout state assumed here and is shown with
        // the more-button background. It opens the delete menu.
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setBackgroundResource(R.drawable.btn_title_more_selector);

        rightButton.setOnClickListener(clickListener);
        leftButton.setOnClickListener(clickListener);

        // The default title is set first and replaced only by a non-empty noticeTitle, so an empty
        // title keeps the default.
        titleText.setText(R.string.side_menu_notice);
        if (!TextUtils.isEmpty(noticeTitle)) {
            titleText.setText(noticeTitle);
        }

        errorSnackBar = (SnackBar)ViewFinder.findChildView(view, R.id.error_snack_bar);
        noticeTitleText = (TextView)ViewFinder.findChildView(view, R.id.notice_title_text);
        senderText = (TextView)ViewFinder.findChildView(view, R.id.notice_sender_text);
        dateText = (TextView)ViewFinder.findChildView(view, R.id.notice_atetime_text);
        readCountText = (TextView)ViewFinder.findChildView(view, R.id.notice_txt_read_count);

        headerView = (HeaderNoticeDetatil)ViewFinder.findChildView(view, R.id.notice_detail_header_layout);
        scrollView = (ScrollTouchView)ViewFinder.findChildView(view, R.id.notice_scroll_touchview);
        readCountText.setOnClickListener(clickListener);
        scrollView.addChild(headerView.contentWeb);
        // If downloads are disabled in the user settings, only a message is shown. Otherwise the
        // user is asked to confirm before any download starts.
        headerView.setOnDetailListener(new HeaderNoticeDetatil.OnDetailListener() {
            @Override
            public void onAttachmentClick(View clickedView, TTTalkContent.NoticeDetail.AttachmentInfo attachmentInfo) {
                try {
                    if(!AppConfig.UserSettings.isDownloadEnabled()) {
                        Dialog dialog = DialogHelper.create(activity, 4278190080L, R.string.download_disable_message, null);
                        dialog.show();
                    } else {
                        Dialog dialog = DialogHelper.create(activity, 4278190335L, R.string.feed_deatil_download_file_question,
                                new DialogHelper.DialogClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            // --------------------------------------------------------------------
                                            // 6.0 부터는 권한 체크를 해야 한다.
                                            // --------------------------------------------------------------------
                                            if (Build.VERSION.SDK_INT < 33) {
                                                // The runtime check applies only from API 23 up to
                                                // below 33. On other versions the code goes straight
                                                // to the download.
                                                if (Build.VERSION.SDK_INT >= 23) {
                                                    boolean hasWrite = Permissions.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                                    if (!hasWrite) {
                                                        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                                        Permissions.Options builder = new Permissions.Options();
                                                        String externalStorage =  getResources().getString(R.string.permission_external_stroage);
                                                        // Inserts the storage permission name into the
                                                        // permission_content text, which is used as the
                                                        // message of the settings dialog.
                                                        String content = String.format(getResources().getString(R.string.permission_content), externalStorage);
                                                        builder.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
                                                        builder.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
                                                        builder.setSettingsDialogMessage(content);
                                                        // onGranted is empty and the code returns right
                                                        // after the request. No download starts on this tap,
                                                        // so one starts only on a later tap once the
                                                        // permission is held.
                                                        Permissions.check(activity, permissions, null, builder, new PermissionHandler() {
                                                            @Override
                                                            public void onGranted() {

                                                            }
                                                        });
                                                        return;
                                                    }
                                                }
                                            }
                                            // Any exception from the attachment manager is logged,
                                            // and the dialog below is still dismissed.
                                            try {
                                                // 이미 다운로드가 진행 중인 경우는 다시 요청하지 않는다.
                                                if (!attachmentManager.isDownloading(attachmentInfo)) {
                                                    attachmentManager.download(attachmentInfo);
                                                }
                                            } catch (Exception e) {
                                                Logger.error(TAG, "onDialogClick - Exception=" + e.getMessage(), e);
                                            }
                                        }
                                        // Runs for the negative button and after a download
                                        // attempt, but not on the permission-request path, which
                                        // returns early.
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "onClickFileAttached - Exception=" + e.getMessage(), e);
                }
            }
        });

        // The content request starts every time the view is created, so recreating the view
        // fetches the notice again. The handle is kept for the retry guard.
        httpTask = ServerApis.fetchNoticeContent(activity, 0, apiKey, noticeId, SettingsStore.getInstance(activity).getMqttClientId(), httpCallback);

        return view;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Removes the receiver and the listener added in onCreate. Exceptions are swallowed so that
     * super.onDestroy always runs, even if the removal fails.
     */
    @Override
    public void onDestroy() {

        try {
            attachmentManager.unregisterReceiver(getActivity());
            attachmentManager.removeListener(attachmentListener);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    /**
     * Runs each time the screen becomes visible and cancels any system notification for this
     * notice. It is skipped when there is no id.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (Logger.enabled) Logger.info(TAG, "onResume- Fragment FeedDetail");

        if (!TextUtils.isEmpty(noticeId)) {
            readTracker.cancelNoticeNotification(noticeId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The host has to call this to receive back and delete events. Every call site checks for
     * null, so events are dropped while no listener is set.
     */
    public void setListener(NoticeDetailListener l) {
        listener = l;
    }
}
