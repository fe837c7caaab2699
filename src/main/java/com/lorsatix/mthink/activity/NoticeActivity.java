/*
 * Hosts the notice list as pages on a one-pane stack, opened either on a given category and title
 * or on the default list. When the device has credentials, onCreate starts the MQTT connection
 * watcher and requests the Firebase instance token. savePushToken sends that token to the server
 * only when it differs from the stored push id; if the request fails and an id was stored before,
 * an error text is sent instead. A notice click opens NoticeDetailActivity. Back either pops a
 * page or finishes the activity. onCreate relies on the stack that getLayoutId creates.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.NotificationController;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.mqtt.service.MQTTNServiceWatcher;
import com.lorsatix.mthink.store.TTTalkContent.Notice;
import com.lorsatix.mthink.ui.OnePaneStack;
import com.lorsatix.mthink.ui.PageStack;
import com.google.firebase.iid.FirebaseInstanceId;

import app.settings.AppConfig;
import app.http.ServerApis;
import app.http.UploadCallback;
import debug.Logger;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.StatusResponse;
import app.settings2.SettingsStore;
import app.util.StringTruncator;

import com.google.android.gms.tasks.Task;

public class NoticeActivity extends TTTalkActivity

{
    /**
     * Set in onCreate; it holds the stored push id and the badge count that onCreate and onResume
     * read.
     */
    private SettingsStore preferences  = null;

    //  =======================

    private PageStack listController    = null;

    //  ===================

    private boolean fromBottom = false;

    //  ===============================
    //  메인 윈도우 콜백
    //

    private NoticeListFragment.NoticeListCallback listener = new NoticeListFragment.NoticeListCallback()
    {
        @Override
        public void onNoticeClick(NoticeListFragment fragment, Notice notice, String category) {
            // Opens the detail screen for the clicked notice, passing its id and the current
            // category.
            NoticeDetailActivity.openNoticeWithTitle(NoticeActivity.this, notice.id, category);
        }

        @Override
        public void onLeftButtonClick(NoticeListFragment fragment) {
            NoticeActivity.this.onBackPressed();
        }
    };

    //  ===================
    //  카테고리로 화면 이동

    private String category = null;
    /**
     * Both values are read from the intent in onCreate; a non-empty category opens that category's
     * list directly.
     */
    private String title = null;
    //  ===================

    public static void openCategory(Activity activity) {

        Intent intent = new Intent(activity, NoticeActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Opens on a fixed category with no title extra.
        intent.putExtra("tttalk_fragment_notice_category", "G000");

        activity.startActivity(intent);

        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    //  ================
    //  슬라이드로 띄우기

    public static void openListWithTitle(Activity activity, String title, String category) {

        Intent intent = new Intent(activity, NoticeActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("tttalk_fragment_notice_title", title);
        intent.putExtra("tttalk_fragment_notice_category", category);

        activity.startActivity(intent);

        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    //  =======================
    //  액티비티 기본 메인 이벤트

    @Override
    public void onInit() {
        this.finish();

        // Picks the exit animation: a slide down when fromBottom is set, otherwise a slide to the
        // right.
        if (this.fromBottom) {
            overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);

        } else {
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }


    @Override
    protected int getLayoutId() {

        // The page stack is created here because its layout id is this method's result; onCreate
        // later calls findViews on the same stack.
        this.listController = new OnePaneStack(this);

        return this.listController.getLayoutId();
    }

    @Override
    public void onBackPressed() {

        // With only one page, back finishes the activity, and the finish is posted to the UI
        // thread.
        if (listController.isSingle()) {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    NoticeActivity.this.onInit();
                }
            });

        } else {
            ChatBaseFragment fragment = listController.getFirstPage();

            // A page is popped only when the first page exists and has load-more enabled; in every
            // other case back does nothing.
            if (fragment != null && fragment.isLoadMoreEnabled()) {
                //  ================================
                //  누적된 페이지가 존재할 경우 팝업 처리
                //

                if (fragment.isAutoRefreshEnabled() && fragment.getPageIndex() != 2) {
                    TTTalkApplication.UiThreadPoster.post(new Runnable()
                    {
                        @Override
                        public void run() {
                            listController.popWithDefaultAnimation();
                        }
                    });

                } else {
                    listController.popWithDefaultAnimation();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.preferences = SettingsStore.getInstance(this);

        this.listController.findViews();
        //  ===========================
        //  카테고리로 바로 컨트롤하기
        //

        Intent intent = this.getIntent();

        this.category = intent.getStringExtra("tttalk_fragment_notice_category");
        this.title = intent.getStringExtra("tttalk_fragment_notice_title");
        // Defaults to -1 when absent; only the value 26 skips creating the list page.
        int fragmentId = intent.getIntExtra("tttalk_fragment_id",-1);

        if (AppConfig.DeviceInfo.hasCredentials()) {
            //  ===============================
            //  비로그인 상태에서는
            //  MQTT 연결 프로세스를 동작시키면 안된다 !!!

            MQTTNServiceWatcher.startConnectWatcher(this);
            //
            //  Firebase 토큰 등록하기
            //

            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.iid.InstanceIdResult>()
            {
                @Override
                public void onComplete(Task<com.google.firebase.iid.InstanceIdResult> task) {
                    //  이전 PUSH ID 를 읽어온다
                    String old = preferences.getGcmPushId();

                    // A new token is sent only when no id is stored or the stored id differs. The
                    // stored id is updated only after the server reports success, so a failed
                    // upload is tried again on the next onCreate.
                    if (task.isSuccessful()) {
                        //  =========================
                        // 인스턴스 아이디 토큰을 획득한다

                        String recentToken = task.getResult().getToken();

                        Logger.d("NoticeActivity", "token isSuccessful");
                        //  쉐어드에서 읽어온 이전 PUSH_ID 와 비교한다.
                        if (TextUtils.isEmpty(old) || !old.equals(recentToken)) {
                            //  =========================
                            // 토큰 정보를 서버에 저장한다
                            Logger.d("NoticeActivity", "token savePushToken");
                            savePushToken(recentToken);
                        }

                    } else if (!TextUtils.isEmpty(old)) {
                        //  에러 정보를 전달해 준다.

                        String etc = "error-"+ com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(NoticeActivity.this) +":";
                        // The error text joins the Play services availability code and the
                        // exception message, and is truncated to 250 before sending. It is sent
                        // only when a push id had been stored before.
                        String msg = etc + task.getException().getMessage();
                        msg = StringTruncator.truncateUtf8(msg, 250);

                        savePushToken(msg);
                    }
                }
            });
        }

        //  ============================
        //  메인 윈도우 리스트 페이지 생성
        //

        if (fragmentId != 26) {
            if (!TextUtils.isEmpty(this.category)) {
                //  ===================
                //  카테고리로 바로 이동

                NoticeListFragment f = NoticeListFragment.newInstanceWithCategory(this.title, this.category);

                f.setCallback(this.listener);

                this.listController.pushPage(f, 0, 0);

            } else {
                //  ===================
                //  일반 프로세스

                NoticeListFragment f = NoticeListFragment.newInstance();

                f.setCallback(this.listener);

                this.listController.pushPage(f, 0, 0);
            }
        }
    }

    @Override
    protected void onResume() {

        //  ==============================
        //  스마트폰에서 뱃지 카운트를 리셋하는 코드
        //

        if (AppConfig.DeviceInfo.hasCredentials()) {
            // The badge is reset only on a device with credentials and a positive stored count.
            int count = this.preferences.getBadgeNumber();

            if (count > 0) {
                Context context = TTTalkApplication.appContext;

                NotificationController.getInstance(context).resetBadgeCount(context);
            }
        }

        super.onResume();
    }

    //  ==============

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //  ==============


    @Override
    protected void onPause() {
        super.onPause();
    }

    //  ==============================
    //  인스턴스 아이디를 저장하기
    //

    private void savePushToken(String pushId) {
        // Registers the token or error text under the device's email; the callback runs after the
        // request finishes.
        ServerApis.registerDeviceToken(this, 0, AppConfig.DeviceInfo.getEmail(), pushId, new UploadCallback()
        {
            @Override
            public void onSuccess(int flags, String url, ResponseBase response) {
                StatusResponse s = (StatusResponse) response;

                // Only a successful status saves pushId locally, and the next onCreate compares
                // the new token against it.
                if (s.isSuccess()) {
                    SharedPreferences.Editor editor = preferences.edit();

                    preferences.setGcmPushId(editor, pushId);
                    preferences.commitEditor(editor);
                }
            }

            //  ========================
            //  업로드 실패
            //

            @Override
            public void onFailure(int flags, int statusCode, ErrorResponse error) {
                Logger.d("NoticeActivity", "notice savePushToken - onHttpSendFailure - Exception=" + error.message);
            }

            @Override
            public void onStart(int flags, String uril) {
                //
            }

            @Override
            public ResponseBase parseResponse(int flags, String url, String source) {
                ResponseBase response = null;

                // Every reply is parsed as a StatusResponse, which onSuccess casts back.
                response = ResponseBase.create(StatusResponse.class, source);
                return response;
            }
        });
    }

    @Override
    public int getInvalidId() {
        return 120;
    }
}
