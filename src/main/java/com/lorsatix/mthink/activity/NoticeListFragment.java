/*
 * Fragment that shows a paged, searchable list of notices in a RecyclerView, through a
 * ParallaxRecyclerAdapter that wraps mNotices. Every load goes through requestNotices: search and
 * refresh results replace the list, and load-more pages are appended. mHttpTask guards against
 * overlapping requests. Checking rows fills mSelectedIds and slides in a bottom bar, and that
 * bar's visibility is itself the selection-mode flag. Push messages and ChatConnection events add,
 * remove or mark notices. Listeners registered in onCreate are removed in onDestroy.
 */
package com.lorsatix.mthink.activity;

import static com.lorsatix.mthink.ui.ViewFinder.findChildView;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import chat.ChatRepository;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.Notice;
import com.lorsatix.mthink.store.TTTalkContent.Notification2;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.material.widget.SnackBar;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.HttpRequests;
import app.http.ServerApis;
import app.http.TaskUtils;
import app.http.UploadCallback;
import debug.Logger;
import app.ui.popup.ActionMenu;
import app.settings2.SettingsStore;
import app.profile.BackgroundTask;
import app.profile.ChatConnection;
import app.response.CustomLinksResponse;
import app.response.ErrorResponse;
import app.response.NoticeListResponse;
import app.response.ResponseBase;
import app.response.StatusResponse;
import app.response.TicketResponse;
import app.settings.AppConfig.BadgeCounter;
import app.settings.AppConfig.DeviceInfo;
import app.util.AppUtils;
import app.util.InputUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class NoticeListFragment extends ChatBaseFragment {

    private static final String TAG = "NoticeListFragment";
    /**
     * Request codes come back as the callback's code. SEARCH and LIST replace the list, while MORE
     * appends to it.
     */
    private static final int REQ_CODE_NOTICE_SEARCH = 0;
    private static final int REQ_CODE_NOTICE_LIST = 1;
    private static final int REQ_CODE_NOTICE_MORE = 2;
    /**
     * Sent as the page size and also used to judge paging. A reply of 20 or more items turns
     * load-more on, and the next page is mNotices.size() / 20 + 1.
     */
    private static final int NOTICE_PAGE_SIZE = 20;
    /**
     * Page numbers start at 1, so a fresh load always asks for page 1.
     */
    private static final int FIRST_PAGE = 1;
    private NoticeListCallback mCallback = null;
    /**
     * Package-visible because DeleteConfirmListener and DeleteHttpCallback read it to build
     * dialogs; it is assigned in onCreate.
     */
    TTTalkActivity mActivity = null;
    private LayoutInflater mInflater = null;
    private LinearLayoutManager mLayoutManager = null;

    private View mTitleLayout = null;
    private TextView mTitleText = null;
    private Button mLeftButton = null;
    private Button mSubLeftButton = null;
    private Button mSubRightButton = null;
    private Button mRightButton = null;
    private ViewGroup mStatusContainer = null;
    private View mLoadingView = null;
    private SnackBar mSnackBar = null;

    private LoadState mLoadState = null;
    private SwipeRefreshLayout mRefreshLayout = null;
    private RecyclerView mRecyclerView = null;
    private View mButtonsLayout = null;
    private Button mDeleteButton = null;
    private Button mCancelButton = null;

    /**
     * Built over mNotices, so edits to that list show once the adapter is notified.
     */
    private ParallaxRecyclerAdapter<TTTalkContent.Notice> mAdapter = null;
    /**
     * Backing list shared with the adapter and indexed by position in onBindViewHolder, so each
     * change must be followed by a notify.
     */
    private ArrayList<TTTalkContent.Notice> mNotices = new ArrayList<TTTalkContent.Notice>();
    /**
     * Ids of checked notices. A set collapses repeated checks, but its iteration order is
     * unspecified, so the joined id string has no fixed order.
     */
    private HashSet<String> mSelectedIds = new HashSet<String>();

    /**
     * Stores the unread count. parseResponse resyncs it with the server, and removeSelectedNotices
     * lowers it for each unread notice deleted.
     */
    private BadgeCounter mPrefs = BadgeCounter.getInstance();
    private boolean mHasTitle = false;
    /**
     * Falls back to "G000" in onCreate. It is sent with fetch, delete-all and read-all requests.
     */
    private String mCategory = null;
    private String mTitle = null;

    private ChatRepository mPushManager = null;
    /**
     * Package-visible so DeleteHttpCallback can call updateBadge after a deletion.
     */
    ChatConnection mMessageManager = null;
    /**
     * The latest fetch task. isHttpTaskRunning checks it to refuse a second request, and
     * onCreateView cancels it.
     */
    private HttpRequests.HttpTaskAsync mHttpTask = null;
    /**
     * Reference time passed to AppUtils.formatTime for each row's date.
     */
    private long mCreatedTime = 0;

    private EditText mSearchEdit = null;
    /**
     * Set by touching the search field and consumed by isAutoRefreshEnabled, which then hides the
     * keyboard once.
     */
    private boolean mSearchTouched = false;
    /**
     * Set while the bottom bar animates; setSelectionMode ignores calls until an animation
     * listener clears it.
     */
    private boolean mAnimating = false;

    /**
     * Pull-to-refresh reloads page 1 with the LIST code, keeping the current search text.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            if (Logger.enabled) {
                Logger.d(TAG, "onRefresh - isRefreshing=" + mRefreshLayout.isRefreshing());
            }

            // A request already in flight makes the pull do nothing, so two responses cannot both
            // rewrite mNotices.
            if (isHttpTaskRunning()) {
                return;
            }

            mRefreshLayout.setRefreshing(true);
            mHttpTask = requestNotices(REQ_CODE_NOTICE_LIST, FIRST_PAGE);
        }
    };

    /**
     * Footer load-more hook. Returning false means no request was started, either because the
     * footer is hidden or a fetch is running.
     */
    private ParallaxRecyclerAdapter.LoadMoreListener mLoadMoreListener = new ParallaxRecyclerAdapter.LoadMoreListener() {

        @Override
        public boolean onLoadMore(RecyclerView rv) {
            if (!hasLoadMore() || isHttpTaskRunning()) {
                return false;
            }

            int feedCount = mNotices.size();
            mLoadState.showLoading();

            // Integer division gives the number of full pages held. For example, 40 notices give
            // 2, so page 3 is requested.
            int pageCurrent = feedCount / NOTICE_PAGE_SIZE;
            if (Logger.enabled) {
                Logger.w(TAG, "onLoadMore - [REQ_CODE_NOTICE_MORE]"
                        + " ItemCount=" + feedCount + ", PageCount="
                        + NOTICE_PAGE_SIZE + ", pageCurrent="
                        + pageCurrent);
            }
            mHttpTask = requestNotices(REQ_CODE_NOTICE_MORE, pageCurrent + 1);
            return true;
        }
    };

    /**
     * Row tap: the notice is marked read locally and passed to the callback together with the
     * current title text.
     */
    private ParallaxRecyclerAdapter.ItemClickListener mItemClickListener = new ParallaxRecyclerAdapter.ItemClickListener() {

        @Override
        public void onItemClick(RecyclerView.ViewHolder holder) {
            NoticeViewHolder noticeViewHolder = (NoticeViewHolder) holder;
            Notice noticeItem = noticeViewHolder.notice;
            // A holder that was never bound has no notice, so the tap is only logged.
            if (noticeItem == null) {
                Logger.w(TAG,
                        "onItemClick - NoticeItem is NULL");
                return;
            }

            // The selected state mirrors the read flag, matching what onBindViewHolder sets on
            // rebind.
            noticeViewHolder.itemView.setSelected(true);
            // This only changes the local object; no request is made here.
            noticeItem.read = true;

            if (mCallback != null) {
                mCallback.onNoticeClick(NoticeListFragment.this, noticeItem,
                        mTitleText.getText().toString());
            } else {
                Logger.w(TAG,
                        "mOnItemClickEvent.onItemClick - [NAVER GET HERE]"
                                + " mCallback is NULL");
            }
        }
    };

    /**
     * One listener for every title, search and bottom-bar button, dispatched by view id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();

            // The settings button is only handled when type-four mode is on, since only then is it
            // shown and wired.
            if (DeviceInfo.isTypeFourEnabled() && id == R.id.title_sub_right_button) {
                SettingsActivity.startSettings(mActivity);
            } else if (id == R.id.title_left_button) {
                // With type-four mode and the enter-univ option on, the left button starts the QR
                // ticket flow; otherwise it hides the keyboard if needed and defers to the
                // callback.
                if (DeviceInfo.isTypeFourEnabled() && SettingsStore
                        .getInstance(mActivity)
                        .isOptionEnterUniv()) {
                    int sdkVersion = android.os.Build.VERSION.SDK_INT;
                    // On API 23 and up, if the camera permission is missing and the package name
                    // does not contain that string, the permission is requested first.
                    if (sdkVersion >= Build.VERSION_CODES.M && !Permissions.isGranted(
                            mActivity,
                            Manifest.permission.CAMERA) && !mActivity
                            .getPackageName()
                            .contains("com.lorsatix.mthink.cu")) {
                        String[] perms = {Manifest.permission.CAMERA};
                        Permissions.Options ra = new Permissions.Options();
                        String rationale =
                                String.format(mActivity.getResources().getString(R.string.permission_content), mActivity.getResources().getString(R.string.action_camera));
                        ra.setRationaleDialogTitle(mActivity.getResources().getString(R.string.permission_title));
                        ra.setSettingsDialogTitle(mActivity.getResources().getString(R.string.settings_title));
                        ra.setSettingsDialogMessage(rationale);
                        Permissions.check(mActivity, perms, null, ra, new PermissionHandler() {
                            @Override
                            public void onGranted() {
                                // Once granted, the same click is replayed with mLeftButton, so
                                // the ticket request runs then.
                                mClickListener.onClick(mLeftButton);
                            }
                        });
                        // Returning here keeps the ticket from being requested before the
                        // permission result.
                        return;
                    }

                    // Asks for a ticket, then opens a web view at the QR page with that ticket.
                    ServerApis.newTicket(mActivity, 0, new UploadCallback() {
                        // Created when the callback object is built, but shown only in onStart;
                        // both outcomes dismiss it only if it is showing.
                        final BaseDialog dialog = LoadingDialogFactory.create(mActivity);

                        @Override
                        public void onFailure(int code, int status, ErrorResponse error) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            try {
                                Dialog alert = DialogHelper.create(mActivity, 4278190080L, error.message, new DialogHelper.DialogClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                        }
                                    });
                                alert.show();
                            } catch (Exception e) {
                                Logger.e(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
                            }
                        }

                        @Override
                        public void onStart(int code, String tag) {
                            dialog.setCancelable(false);
                            dialog.show();
                        }

                        @Override
                        public void onSuccess(int code, String result, ResponseBase response) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            // This cast holds because parseResponse below builds a TicketResponse.
                            TicketResponse res = (TicketResponse) response;
                            String path = ServerApis.resolveUrl("/web/conn/qr");
                            String url = "mthinkslo://" + path;
                            url = url.substring(12) + AppUtils.getQuerySeparator(url) + "ticket=" + res.ticket;
                            TTTalkWebview.start(mActivity, "전자출입등록", url);
                        }

                        @Override
                        public ResponseBase parseResponse(int code, String tag, String result) {
                            return ResponseBase.create(TicketResponse.class, result);
                        }
                    });
                } else if (mCallback != null) {
                    // Called only to hide the keyboard after a search touch; the result is
                    // ignored.
                    isAutoRefreshEnabled();
                    mCallback.onLeftButtonClick(NoticeListFragment.this);
                }
            } else if (id == R.id.btn_delete_memeber) {
                mSearchEdit.setText("");
                mHttpTask = requestNotices(REQ_CODE_NOTICE_SEARCH, FIRST_PAGE);
            } else if (id == R.id.btn_cancel) {
                setSelectionMode(false);
                mSelectedIds.clear();
                mAdapter.notifyDataSetChanged();
            } else if (id == R.id.btn_delete) {
                isAutoRefreshEnabled();
                // Joins the ids with commas and no trailing comma. For example, {a, b, c}: counts
                // 1 and 2 add "a," and "b,", and count 3 adds "c", giving "a,b,c".
                StringBuilder builder = new StringBuilder();
                int size = mSelectedIds.size(), count = 0;
                for (String id2 : mSelectedIds) {
                    if (++count != size) {
                        builder.append(id2);
                        builder.append(",");
                    } else {
                        builder.append(id2);
                    }
                }

                String selectedIds = builder.toString();
                // No selection gives an empty string, and no dialog is shown.
                if (TextUtils.isEmpty(selectedIds)) {
                    return;
                }
                deleteSelectedNotices(selectedIds);
            } else if (id == R.id.title_right_button) {
                // Overflow menu. Each item's id is its string resource id, which onItemSelected
                // compares against.
                ActionMenu.ActionMenuItem noticeDeleteItem = new ActionMenu.ActionMenuItem(R.string.action_delete_all);
                ActionMenu.ActionMenuItem noticeReadItem = new ActionMenu.ActionMenuItem(R.string.action_read_all);

                ActionMenu popup = new ActionMenu(mActivity);
                popup.addItem(noticeDeleteItem);
                popup.addItem(noticeReadItem);
                popup.setListener(new ActionMenu.ActionMenuListener() {

                    @Override
                    public void onItemSelected(ActionMenu popup, ActionMenu.ActionMenuItem item) {
                        int id = item.id;
                        if (id == R.string.action_delete_all) {
                            deleteAllNotices();
                        } else if (id == R.string.action_read_all) {
                            readAllNotices();
                        }
                    }
                });
                popup.show(mTitleLayout, 5);
            } else if (DeviceInfo.isTypeFourEnabled() && id == R.id.title_sub_left_button) {
                // Here the loading dialog is shown before the request, unlike the ticket flow,
                // which shows it in onStart.
                final BaseDialog dialog = LoadingDialogFactory.create(mActivity);
                dialog.setCancelable(false);
                dialog.show();
                ServerApis.fetchCustomMenu(mActivity, 0, new UploadCallback() {

                    @Override
                    public void onFailure(int code, int status, ErrorResponse error) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        try {
                            Dialog alert = DialogHelper.create(mActivity, 4278190080L, error.message, new DialogHelper.DialogClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                            alert.show();
                        } catch (Exception e) {
                            Logger.e(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
                        }
                    }

                    @Override
                    public void onStart(int code, String tag) {
                    }

                    @Override
                    public void onSuccess(int code, String result, ResponseBase response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // The reply gives the title and url that the web view opens.
                        CustomLinksResponse res = (CustomLinksResponse) response;
                        TTTalkWebview.start(mActivity, res.title, res.url);
                    }

                    @Override
                    public ResponseBase parseResponse(int code, String tag, String result) {
                        return ResponseBase.create(CustomLinksResponse.class, result);
                    }
                });
            }
        }
    };

    // on Push Event
    private ChatRepository.PushListener mPushListener = new ChatRepository.PushListener() {

        // Only notifications of type 4 are handled. Their payload is cast to Notice, stamped with
        // the arrival time and inserted at the top.
        @Override
        public void onPushMessageArrived(Notification2
                                                 notification) {
            if (notification.type == 4) {
                if (Logger.enabled) {
                    Logger.d(TAG,
                            "mOnPushListener.OnPushMessageArrived"
                                    + " - [TYPE_NOTICE] notification");
                }
                Notice notice = (Notice) notification.payload;
                notice.time = System.currentTimeMillis();
                mAdapter.addItem(notice, 0);
            }
        }
    };

    /**
     * Builds and binds rows straight from mNotices by position, and reports its size as the item
     * count.
     */
    private ParallaxRecyclerAdapter.AdapterDelegate mAdapterDelegate = new ParallaxRecyclerAdapter.AdapterDelegate() {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
            return new NoticeViewHolder(mInflater.inflate(R.layout.item_list_notice, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                   final int position) {
            NoticeViewHolder viewHolder = (NoticeViewHolder) holder;
            final Notice notice = mNotices.get(position);
            viewHolder.notice = notice;

            viewHolder.senderText.setText(notice.sender);
            viewHolder.titleText.setText(notice.title);
            // The date is formatted relative to mCreatedTime, the moment the fragment was created.
            viewHolder.dateText.setText(AppUtils.formatTime(mActivity, notice.time, mCreatedTime));
            viewHolder.itemView.setSelected(notice.read);

            int attachCount = notice.getAttachCount();
            // Both branches set visibility because holders are recycled. Without the GONE branch,
            // a row without attachments could keep another row's icon.
            if (attachCount > 0) {
                viewHolder.attachIcon.setVisibility(View.VISIBLE);
                viewHolder.attachCountText.setVisibility(View.VISIBLE);
                viewHolder.attachCountText.setText(Integer.toString(attachCount));
            } else {
                viewHolder.attachIcon.setVisibility(View.GONE);
                viewHolder.attachCountText.setVisibility(View.GONE);
            }

            // The checked state comes from mSelectedIds rather than the recycled CheckBox, so
            // scrolled-back rows show the right state.
            viewHolder.checkBox.setChecked(mSelectedIds.contains(notice.noticeId));
            // The tag carries the CheckBox, so a tap anywhere on the layout toggles it.
            viewHolder.checkLayout.setTag(viewHolder.checkBox);
            // A new listener is set on each bind, capturing this row's notice, so a recycled
            // layout never acts on an old notice.
            viewHolder.checkLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox checkbox = (CheckBox) v.getTag();
                    checkbox.setChecked(!checkbox.isChecked());

                    if (checkbox.isChecked()) {
                        mSelectedIds.add(notice.noticeId);

                        if (Logger.enabled) {
                            Logger.d(TAG, "onCheckedChanged"
                                    + " - add noticeId=" + notice.noticeId);
                        }

                        // The first checked row enters selection mode.
                        if (!isSelectionMode()) {
                            setSelectionMode(true);
                        }
                    } else {
                        mSelectedIds.remove(notice.noticeId);

                        if (Logger.enabled) {
                            Logger.d(TAG, "onCheckedChanged"
                                    + " - remove noticeId=" + notice.noticeId
                                    + ", size=" + mSelectedIds.size());
                        }

                        // Unchecking the last row leaves selection mode.
                        if (mSelectedIds.isEmpty() && isSelectionMode()) {
                            setSelectionMode(false);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mNotices.size();
        }
    };

    /**
     * Asks for confirmation, then deletes every notice in mCategory on the server. An empty list
     * returns before any dialog.
     */
    private void deleteAllNotices() {
        if (mNotices == null || mNotices.size() < 1) {
            return;
        }

        DialogHelper.DialogClickListener listener = new DialogHelper.DialogClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final BaseDialog dialog2 = LoadingDialogFactory.create(mActivity);
                    dialog2.setCancelable(false);
                    dialog2.show();
                    ServerApis.deleteAllNotices(mActivity, 0,
                            mCategory,
                            new UploadCallback() {

                                @Override
                                public void onFailure(int code, int status, ErrorResponse error) {
                                    dialog2.dismiss();
                                    try {
                                        Dialog alert = DialogHelper.create(mActivity, 4278190080L, error.message, null);
                                        alert.show();
                                    } catch (Exception e) {
                                        Logger.e(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
                                    }
                                }

                                @Override
                                public void onStart(int code, String tag) {
                                }

                                @Override
                                public void onSuccess(int code, String tag, ResponseBase response) {
                                    dialog2.dismiss();

                                    // Only a non-failed status clears the local list. The badge
                                    // count is not changed here.
                                    if (!response.isFailed()) {
                                        mNotices.clear();
                                        mAdapter.notifyDataSetChanged();
                                    } else {
                                        DialogHelper.create(mActivity,
                                                4278190080L,
                                                R.string.error_network_server_runtime,
                                                null).show();
                                    }
                                }

                                @Override
                                public ResponseBase parseResponse(int code,
                                                                                   String tag, String result) {
                                    // Parsed as a StatusResponse, which onSuccess checks only
                                    // through isFailed.
                                    ResponseBase response = ResponseBase.create(
                                            StatusResponse.class, result);
                                    return response;
                                }
                            });
                }
            }
        };

        // The prompt carries the listener above, which sends the request only for the positive
        // button.
        DialogHelper.create(mActivity, 4278190335L,
                R.string.notice_delete_all_question,
                listener).show();
    }

    /**
     * The confirmation prompt's listener does the request, and DeleteHttpCallback later removes
     * the rows.
     */
    private void deleteSelectedNotices(String selectedIds) {
        DeleteConfirmListener listener = new DeleteConfirmListener(this, selectedIds);
        DialogHelper.create(mActivity,
                4278190335L,
                R.string.message_delete_question,
                listener).show();
    }

    /**
     * Linear scan that returns the first notice with the given id, or null. The argument must be
     * non-null because equals is called on it.
     */
    private Notice findNotice(String noticeId) {
        for (Notice notice : mNotices) {
            if (noticeId.equals(notice.noticeId)) {
                return notice;
            }
        }
        return null;
    }

    private boolean isHttpTaskRunning() {
        // Logs a warning when busy, so refused requests leave a trace.
        boolean running = TaskUtils.isRunning(mHttpTask);
        if (running) {
            Logger.w(TAG, "isHttpTaskRunning - HttpTask is running !!!!");
        }
        return running;
    }

    /**
     * Factory that only turns the title on, so category and title fall back to the defaults in
     * onCreate.
     */
    public static NoticeListFragment newInstance() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("tttalk_fragment_title_has", true);

        NoticeListFragment f = new NoticeListFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Factory that also sets the title and category, used instead of the onCreate defaults.
     */
    public static NoticeListFragment newInstanceWithCategory(String title, String category) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("tttalk_fragment_title_has", true);
        bundle.putString("tttalk_fragment_notice_title", title);
        bundle.putString("tttalk_fragment_notice_category", category);

        NoticeListFragment f = new NoticeListFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Builds the same arguments as newInstance.
     */
    public static NoticeListFragment newInstanceDefault() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("tttalk_fragment_title_has", true);

        NoticeListFragment f = new NoticeListFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Asks for confirmation, marks every notice in mCategory read on the server, then reloads page
     * 1. The reload brings read flags from the server, and its parseResponse resyncs the badge
     * count.
     */
    private void readAllNotices() {
        if (mNotices == null || mNotices.size() < 1) {
            return;
        }

        DialogHelper.DialogClickListener listener = new DialogHelper.DialogClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final BaseDialog dialog2 = LoadingDialogFactory.create(mActivity);
                    dialog2.setCancelable(false);
                    dialog2.show();
                    ServerApis.readAllNotices(mActivity, 0, mCategory,
                            new UploadCallback() {

                                @Override
                                public void onFailure(int code, int status, ErrorResponse error) {
                                    dialog2.dismiss();
                                    try {
                                        Dialog alert = DialogHelper.create(mActivity, 4278190080L, error.message, null);
                                        alert.show();
                                    } catch (Exception e) {
                                        Logger.e(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
                                    }
                                }

                                @Override
                                public void onStart(int code, String tag) {
                                }

                                @Override
                                public void onSuccess(int code, String tag, ResponseBase response) {
                                    dialog2.dismiss();
                                    if (!response.isFailed()) {
                                        // SEARCH keeps the current search text, so the reloaded
                                        // list stays filtered.
                                        mHttpTask = requestNotices(REQ_CODE_NOTICE_SEARCH, FIRST_PAGE);
                                    } else {
                                        DialogHelper.create(mActivity,
                                                4278190080L,
                                                R.string.error_network_server_runtime,
                                                null).show();
                                    }
                                }

                                @Override
                                public ResponseBase parseResponse(int code,
                                                                                   String tag, String result) {
                                    ResponseBase response = ResponseBase.create(StatusResponse.class, result);
                                    return response;
                                }
                            });
                }
            }
        };

        DialogHelper.create(mActivity, 4278190335L,
                R.string.notice_read_all_question,
                listener).show();
    }

    /**
     * Removes the checked notices from the list once the server has confirmed, then leaves
     * selection mode.
     */
    final void removeSelectedNotices(String selectedIds) {
        // Skips all work once the fragment is detached or the list is empty; the reply can arrive
        // after either.
        if (!isAdded() || mNotices.size() < 1) {
            return;
        }
        // get Notice by NoticeId and remove it

        for (String id2 : mSelectedIds) {
            Notice notice = findNotice(id2);
            if (notice == null) {
                continue;
            }
            // Each unread notice deleted lowers the stored unread count by one, keeping the badge
            // in step before updateBadge runs.
            if (!notice.read) {
                mPrefs.addFollowCount(-1);
            }
            mAdapter.removeItem(notice);
        }

        setSelectionMode(false);
        mSelectedIds.clear();
        // A full rebind is posted 500 ms later, after the selection has been cleared, so remaining
        // rows redraw unchecked.
        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        }, 500);
    }

    /**
     * Single fetch path. It sends page, page size, the raw search text and mCategory, and returns
     * the task so the caller can store it in mHttpTask.
     */
    private HttpRequests.HttpTaskAsync requestNotices(int requestCode, int pageNum) {
        // Swipe-refresh stays disabled until either outcome turns it back on, so a pull cannot
        // start a second request.
        mRefreshLayout.setEnabled(false);
        return ServerApis.fetchNotices(mActivity, requestCode, pageNum,
                NOTICE_PAGE_SIZE,
                mSearchEdit.getText().toString(),
                mCategory,
                new UploadCallback() {

                    @Override
                    public void onFailure(int code, int status, ErrorResponse error) {
                        // A failed first page removes the initial loading overlay, stops the
                        // spinner and shows the empty state. A failed extra page just ends the
                        // footer's loading, so it can trigger again.
                        if (code == REQ_CODE_NOTICE_SEARCH || code == REQ_CODE_NOTICE_LIST) {
                            if (isLoadingViewAttached()) {
                                mStatusContainer.removeView(mLoadingView);
                            }
                            mRefreshLayout.setRefreshing(false);
                            updateEmptyState();
                        } else if (code == REQ_CODE_NOTICE_MORE) {
                            mAdapter.completeLoadMore();
                        }

                        mRefreshLayout.setEnabled(true);
                        // The retry action reads the failed code that setError stores below.
                        showSnackBar(mSnackBar,
                                R.string.error_network_not_available,
                                R.string.action_retry,
                                new SnackBar.SnackBarActionListener() {

                                    @Override
                                    public void onAction(SnackBar bar, int id) {
                                        // Retry does nothing while another request is running.
                                        if (isHttpTaskRunning()) {
                                            return;
                                        }

                                        // After 200 ms the failure is retried by its stored code.
                                        // A failed search is retried as LIST page 1, still with
                                        // the field's current text. A failed load-more recomputes
                                        // its page from the list size.
                                        mSnackBar.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                int errorCode = bar.getError();
                                                if (errorCode == REQ_CODE_NOTICE_LIST || errorCode == REQ_CODE_NOTICE_SEARCH) {
                                                    mRefreshLayout.setRefreshing(true);
                                                    mHttpTask = requestNotices(REQ_CODE_NOTICE_LIST, FIRST_PAGE);
                                                } else if (errorCode == REQ_CODE_NOTICE_MORE) {
                                                    int count = mNotices.size();
                                                    mLoadState.showLoading();

                                                    int pageCurrent = (count / NOTICE_PAGE_SIZE);
                                                    mHttpTask = requestNotices(REQ_CODE_NOTICE_MORE, pageCurrent + 1);
                                                }
                                            }
                                        }, 200);
                                    }
                                });
                        mSnackBar.setError(code);
                    }

                    @Override
                    public void onStart(int code, String tag) {
                    }

                    @Override
                    public void onSuccess(int code, String tag, ResponseBase response) {
                        // The cast holds because parseResponse builds a NoticeListResponse.
                        NoticeListResponse nlist = (NoticeListResponse) response;
                        boolean hasLoadMore = false;

                        // Replace path: the list is rebuilt from this page, and the initial
                        // loading overlay is removed.
                        if (code == REQ_CODE_NOTICE_SEARCH || code == REQ_CODE_NOTICE_LIST) {
                            mNotices.clear();
                            mNotices.addAll(nlist.getNotices());
                            mAdapter.notifyDataSetChanged();
                            mRefreshLayout.setRefreshing(false);
                            mStatusContainer.removeView(mLoadingView);

                            // A full page suggests more may follow. For example, 20 items turn the
                            // footer on, and 7 turn it off.
                            hasLoadMore = (nlist.getNoticeCount() >= NOTICE_PAGE_SIZE);
                            if (Logger.enabled) {
                                Logger.d(TAG, "onHttpSendSuccess - "
                                        + "[REQ_CODE_NOTICE_LIST] newItems="
                                        + nlist.getNoticeCount()
                                        + ", hasLoadMore=" + hasLoadMore);
                            }

                            // The load-more footer is only shown when the list is not empty.
                            if (!updateEmptyState()) {
                                setLoadMoreVisible(hasLoadMore);
                            }
                        } else if (code == REQ_CODE_NOTICE_MORE) {
                            // Append path: this page goes to the end of the list, and the footer's
                            // loading state is ended.
                            mNotices.addAll(nlist.getNotices());
                            mAdapter.completeLoadMore();
                            mAdapter.notifyDataSetChanged();

                            hasLoadMore = (nlist.getNoticeCount() >= NOTICE_PAGE_SIZE);
                            if (Logger.enabled) {
                                Logger.d(TAG, "onHttpSendSuccess"
                                        + " - [REQ_CODE_NOTICE_LIST]"
                                        + " newItems=" + nlist.getNoticeCount()
                                        + ", hasLoadMore=" + hasLoadMore);
                            }

                            setLoadMoreVisible(hasLoadMore);
                        }

                        // Re-enabled after either path, undoing the disable done in
                        // requestNotices.
                        mRefreshLayout.setEnabled(true);
                    }

                    @Override
                    public ResponseBase parseResponse(int code, String tag, String result) {
                        // Runs before onSuccess. When the server's unread count differs from the
                        // stored one, it is stored and the badge refreshed. For example, stored 3
                        // and server 5 set 5 and call updateBadge.
                        NoticeListResponse response = new NoticeListResponse().parse(result);
                        int followCount = mPrefs.getFollowCount();

                        if (response.getUnreadCount() != followCount) {
                            mPrefs.setFollowCount(response.getUnreadCount());
                            mMessageManager.updateBadge();
                        }
                        return response;
                    }
                });
    }

    /**
     * The footer's visibility also serves as the hasLoadMore flag, so hiding it stops further page
     * requests.
     */
    private void setLoadMoreVisible(boolean more) {
        if (Logger.enabled) {
            Logger.d(TAG, "setMoreLoad - more=" + more);
        }

        if (more) {
            mLoadState.setVisibility(View.VISIBLE);
        } else {
            mLoadState.setVisibility(View.GONE);
        }
    }

    /**
     * Slides the bottom delete/cancel bar in or out over 300 ms. A call made while a previous
     * animation runs is dropped, so the requested state can be missed.
     */
    private void setSelectionMode(boolean enabled) {
        Resources res = getResources();
        float height = res.getDimension(R.dimen.bottom_bar_height);

        if (mAnimating) {
            return;
        }
        mAnimating = true;

        if (enabled) {
            // Enter starts half-transparent, one bar height below, and animates to full opacity at
            // translationY 1.
            ViewCompat.setAlpha(mButtonsLayout, 0.5f);
            ViewCompat.setTranslationY(mButtonsLayout, height);

            ViewCompat.animate(mButtonsLayout).alpha(1).translationY(1)
                    .setDuration(300).setListener(new ViewPropertyAnimatorListener() {

                @Override
                public void onAnimationEnd(View arg0) {
                    mAnimating = false;
                }

                @Override
                public void onAnimationCancel(View arg0) {
                    mAnimating = false;
                }

                @Override
                public void onAnimationStart(View arg0) {
                    // The bar becomes visible only when the animation starts, so isSelectionMode
                    // reads false until then.
                    mButtonsLayout.setVisibility(View.VISIBLE);
                }
            }).start();
        } else {
            // Exit slides down by the bar height and fades to half opacity; the bar stays visible,
            // and isSelectionMode reads true, until the end.
            ViewCompat.animate(mButtonsLayout).translationY(height)
                    .alpha(0.5f).setDuration(300)
                    .setListener(new ViewPropertyAnimatorListener() {

                        @Override
                        public void onAnimationCancel(View view) {
                            mAnimating = false;
                            // The bar is hidden whether the hide animation is cancelled or ends
                            // normally, so isSelectionMode reads false afterwards.
                            mButtonsLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            mAnimating = false;
                            mButtonsLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationStart(View view) {
                        }
                    }).start();
        }
    }

    /**
     * Returns true and shows the empty message when the list is empty; otherwise hides every
     * load-state view and returns false.
     */
    private boolean updateEmptyState() {
        if (mNotices.isEmpty()) {
            mLoadState.showEmptyFeed();
            return true;
        }
        mLoadState.hideAll();
        return false;
    }

    /**
     * Removes the first notice whose id matches. The size is fixed before the loop, so the break
     * after removal is what keeps get(index) from running past the shrunk list.
     */
    @Override
    public void onNoticeDeleted(BackgroundTask.TaskExecutor executor, String noticeId) {
        if (!isAdded() || mNotices.size() < 1) {
            return;
        }
        final int size = mNotices.size();
        for (int index = 0; index < size; index++) {
            Notice notice = mNotices.get(index);
            // Each notice's id must be non-null, since equals is called on it.
            if (!notice.noticeId.equals(noticeId)) {
                continue;
            }

            mNotices.remove(index);
            mAdapter.notifyDataSetChanged();

            if (Logger.enabled) {
                Logger.d(TAG, "onNoticeDeleted - item=" + notice.toString());
            }
            break;
        }

        // Any active selection is dropped, even if the removed notice was not selected.
        if (isSelectionMode()) {
            setSelectionMode(false);
            mSelectedIds.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNoticeRead(BackgroundTask.TaskExecutor executor, String taskId) {
        // Only in type-four mode are the matching local notices marked read and rebound; the
        // parent's handler runs either way.
        if (mNotices != null && DeviceInfo.isTypeFourEnabled()) {
            for (int index = 0; index < mNotices.size(); index++) {
                Notice noticeItem = mNotices.get(index);
                if (noticeItem.noticeId.equals(taskId)) {
                    noticeItem.read = true;
                }
            }
            mAdapter.notifyDataSetChanged();
        }
        super.onNoticeRead(executor, taskId);
    }

    @Override
    public boolean isAutoRefreshEnabled() {
        if (isAdded() && mSearchTouched) {
            InputUtils.hideKeyboard(mActivity, mSearchEdit);
            mSearchTouched = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoadMoreEnabled() {
        if (isSelectionMode()) {
            setSelectionMode(false);
            mSelectedIds.clear();
            mAdapter.notifyDataSetChanged();
            return false;
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The fragment is passed to the activity's onEvent once the activity is created.
        super.onActivityCreated(savedInstanceState);
        mActivity.onEvent(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments bundle must be non-null; each factory shown here sets one.
        Bundle bundle = getArguments();
        mHasTitle = bundle.getBoolean("tttalk_fragment_title_has", false);
        // Without a category the notice requests use "G000", and without a title the notice menu
        // string is used.
        mCategory = bundle.getString("tttalk_fragment_notice_category", "G000");
        mTitle = bundle.getString("tttalk_fragment_notice_title",
                getString(R.string.side_menu_notice));

        mActivity = (TTTalkActivity) getActivity();
        mMessageManager = ChatConnection.getInstance(mActivity);
        // Both registrations are undone in onDestroy, so they last for the fragment's whole life.
        mMessageManager.addListener(this);
        mPushManager = ChatRepository.getInstance(mActivity);
        mPushManager.addListener(mPushListener);
        mCreatedTime = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = this.getResources();
        // A new view cancels any earlier fetch and empties the list, so old results cannot land in
        // the new adapter.
        TaskUtils.cancelInterrupting(mHttpTask);
        mNotices.clear();

        View view = inflater.inflate(R.layout.notice_list_fragment, container, false);
        mInflater = inflater;
        mLayoutManager = new LinearLayoutManager(mActivity);

        if (Logger.enabled) {
            Logger.d(TAG, "onCreateView - create view of NoticeListFragment");
        }
        // Found before the branch because the hidden-title path and the type-four setup both use
        // it.
        mTitleLayout = findChildView(view, R.id.layout_title);
        if (mHasTitle) {
            mTitleLayout = findChildView(view, R.id.layout_title);
            mTitleText = (TextView) findChildView(mTitleLayout, R.id.title_title_text);
            mLeftButton = (Button) findChildView(mTitleLayout, R.id.title_left_button);
            mRightButton = (Button) findChildView(mTitleLayout, R.id.title_right_button);

            mLeftButton.setOnClickListener(mClickListener);
            mRightButton.setOnClickListener(mClickListener);
            mRightButton.setBackgroundResource(R.drawable.btn_title_more_selector);
            mRightButton.setVisibility(View.VISIBLE);
            mTitleText.setText(R.string.side_menu_notice);
        } else {
            View container2 = findChildView(view, R.id.container_status);
            container2.setPadding(0, 0, 0, 0);
            mTitleLayout.setVisibility(View.GONE);
        }

        // A non-empty title replaces the default text set in the title branch.
        if (!TextUtils.isEmpty(mTitle)) {
            mTitleText.setText(mTitle);
        }

        // Type-four mode shows the settings and more buttons and hides both left buttons. The
        // enter-univ option brings them back as the QR button and the self-check button.
        if (DeviceInfo.isTypeFourEnabled()) {
            mSubRightButton = (Button) findChildView(mTitleLayout, R.id.title_sub_right_button);
            mSubLeftButton = (Button) findChildView(mTitleLayout, R.id.title_sub_left_button);

            mSubRightButton.setVisibility(View.VISIBLE);
            mRightButton.setVisibility(View.VISIBLE);
            mLeftButton.setVisibility(View.GONE);
            mSubLeftButton.setVisibility(View.GONE);

            mRightButton.setBackgroundResource(R.drawable.btn_title_more_selector);
            mRightButton.setOnClickListener(mClickListener);
            mSubRightButton.setOnClickListener(mClickListener);
            styleButton(mSubRightButton, R.string.settings_title);
            mSubRightButton.setBackgroundResource(android.R.color.transparent);

            if (SettingsStore.getInstance(mActivity).isOptionEnterUniv()) {
                mLeftButton.setVisibility(View.VISIBLE);
                mSubLeftButton.setVisibility(View.VISIBLE);

                mLeftButton.setBackgroundResource(R.drawable.btn_title_qrcode_selector);
                mLeftButton.setText(R.string.action_qrcode);
                mLeftButton.setOnClickListener(mClickListener);
                mSubLeftButton.setBackgroundResource(R.drawable.btn_title_self_check_selector);
                mSubLeftButton.setOnClickListener(mClickListener);
            }
        }

        mStatusContainer = (ViewGroup) findChildView(view, R.id.container_status);
        mLoadingView = inflater.inflate(R.layout.layout_loading, null);
        mLoadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSnackBar = (SnackBar) findChildView(view, R.id.error_snack_bar);

        mRefreshLayout = (SwipeRefreshLayout) findChildView(view, R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);
        mRefreshLayout.setColorSchemeColors(res.getColor(R.color.title_bar_background_color));

        int px = (int) res.getDimension(R.dimen.title_bar_height);
        // The refresh spinner starts one title-bar height above the top and rests one height below
        // it.
        mRefreshLayout.setProgressViewOffset(false, -px, px);

        View header = inflater.inflate(R.layout.header_search, mRecyclerView, false);
        mSearchEdit = (EditText) findChildView(header, R.id.edit_text_search);
        mSearchEdit.setHint(R.string.notice_serarch_hint);
        // Returning false lets the touch focus the field as usual; it only records that the field
        // was used.
        mSearchEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mSearchTouched = true;
                return false;
            }
        });
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionID, KeyEvent keyEvent) {
                // An empty trimmed keyword shows a toast instead of searching. The request itself
                // sends the untrimmed text.
                if (actionID == EditorInfo.IME_ACTION_SEARCH) {
                    isAutoRefreshEnabled();
                    String searchKeyword = mSearchEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(searchKeyword)) {
                        mHttpTask = requestNotices(REQ_CODE_NOTICE_SEARCH, FIRST_PAGE);
                    } else {
                        Toast.makeText(mActivity, R.string.error_input_empty_search,
                                Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;
            }
        });

        Button searchButton = (Button) findChildView(header, R.id.btn_delete_memeber);
        searchButton.setOnClickListener(mClickListener);

        // This footer view is handed to the adapter as its load-more view, and its visibility
        // drives hasLoadMore.
        mLoadState = (LoadState) inflater.inflate(R.layout.load_state, mRecyclerView, false);
        mLoadState.setTextColor(res.getColor(R.color.item_text_gray_color));
        mLoadState.setTextBackgroudResource(R.color.color_feed_list_background);

        mButtonsLayout = findChildView(view, R.id.layout_buttons);
        mDeleteButton = (Button) findChildView(view, R.id.btn_delete);
        mCancelButton = (Button) findChildView(view, R.id.btn_cancel);
        mDeleteButton.setOnClickListener(mClickListener);
        mCancelButton.setOnClickListener(mClickListener);
        // The bar starts hidden, so the fragment opens outside selection mode.
        mButtonsLayout.setVisibility(View.GONE);

        mRecyclerView = (RecyclerView) findChildView(view, R.id.recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.getItemAnimator().setChangeDuration(300);

        // Parallax is turned off, and the header, footer, delegate and click listener are all set
        // on this one adapter.
        mAdapter = new ParallaxRecyclerAdapter<Notice>(mRecyclerView,
                mNotices);
        mAdapter.setParallaxEnabled(false);
        mAdapter.setLoadMoreView(mLoadState, mLoadMoreListener);
        mAdapter.setAdapterDelegate(mAdapterDelegate);

        mAdapter.setHeaderView(header);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(mItemClickListener);

        // The loading overlay is added before the first request, and that request's success or
        // failure removes it.
        mStatusContainer.addView(mLoadingView);
        mHttpTask = requestNotices(REQ_CODE_NOTICE_SEARCH, FIRST_PAGE);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mPushManager.removeListener(mPushListener);
        mMessageManager.removeListener(this);
    }

    private boolean hasLoadMore() {
        return (mLoadState.getVisibility() == View.VISIBLE);
    }

    /**
     * Selection mode is read from the bar's visibility, not kept in a separate flag.
     */
    private boolean isSelectionMode() {
        return (mButtonsLayout.getVisibility() == View.VISIBLE);
    }

    private boolean isLoadingViewAttached() {
        return mLoadingView.getParent() != null;
    }

    @Override
    public int getInvalidId() {
        return 25;
    }

    /**
     * Without a callback, row taps and the plain left-button path only log or do nothing.
     */
    public void setCallback(NoticeListCallback callback) {
        mCallback = callback;
    }

    public interface NoticeListCallback {

        void onNoticeClick(NoticeListFragment list, Notice notice, String title);

        void onLeftButtonClick(NoticeListFragment list);
    }

    /**
     * Caches the row's views. notice is set on bind and read by the row click listener.
     */
    private static class NoticeViewHolder extends RecyclerView.ViewHolder {

        public TextView senderText;
        public TextView titleText;
        public TextView dateText;
        public TextView attachCountText;
        public ImageView attachIcon;
        public CheckBox checkBox;
        public View checkLayout;
        private Notice notice = null;

        public NoticeViewHolder(View view) {
            super(view);
            senderText = (TextView) findChildView(view, R.id.notice_sender_text);
            titleText = (TextView) findChildView(view, R.id.notice_title_text);
            dateText = (TextView) findChildView(view, R.id.notice_atetime_text);
            attachCountText = (TextView) findChildView(view,
                    R.id.notice_attach_file_text);
            attachIcon = (ImageView) findChildView(view, R.id.notice_attach_file_icon);
            checkBox = (CheckBox) findChildView(view, R.id.notice_item_chk);
            checkLayout = findChildView(view, R.id.notice_item_chk_layout);
        }
    }

}
