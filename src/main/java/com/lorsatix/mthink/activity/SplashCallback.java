/*
 * Receives replies to the splash screen's login requests and drives what follows. Request code 1
 * is parsed as an agreement reply, and any other code as a login reply. An agreement reply either
 * goes straight to a login request or inflates the terms panel into the root layout. A successful
 * login reply writes the account fields to settings and starts chat sync, whose results reach the
 * activity's chat listener. Failures are handed to LoginErrorRunnable after a 450 ms delay.
 */
package com.lorsatix.mthink.activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.NotificationController;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.ViewFinder;

import app.dialog.DialogHelper;
import app.http.UploadCallback;
import debug.Logger;
import app.response.ErrorResponse;
import app.response.ResponseAgreement;
import app.response.ResponseBase;
import app.response.ResponseLoginUser;

class SplashCallback implements UploadCallback {
	/**
	 * Owning activity; its views, credentials and current request are read and written directly by
	 * this callback.
	 */
	final TTTalkMainSplash activity;

	SplashCallback(TTTalkMainSplash activity) {
		this.activity = activity;
	}

	@Override
	public ResponseBase parseResponse(int responseCode, String url, String body) {
		// Code 1 selects the agreement parser; anything else, including the codes 0 and 2 that
		// createLoginRequest uses, is parsed as a login reply.
		if (responseCode == 1) {
			return ResponseBase.create(ResponseAgreement.class, body);
		}
		return ResponseBase.create(ResponseLoginUser.class, body);
	}
	@Override
	public void onStart(int code, String url) {
	}

	@Override
	public void onFailure(int code, int responseCode, final ErrorResponse errorResponse) {
		// Posting through progressLayout runs LoginErrorRunnable on the UI thread after 450 ms.
		activity.progressLayout.postDelayed(new LoginErrorRunnable(this, errorResponse), 450L);
	}
	@Override
	public void onSuccess(int callbackCode, String apiUrl, ResponseBase responsebase) {
		// Notification channels exist only from Android O (API 26), so earlier versions skip this
		// call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationController.createNotificationChannels(activity);
		}
		if (callbackCode == 1) {
			ResponseAgreement responseAgreement = (ResponseAgreement) responsebase;
			// An empty or missing agreeDisplayYn keeps needShowAgree true, so the panel is shown.
			// Only the value "0" skips the panel: "0" goes straight to login, while "1" or "N"
			// shows it.
			boolean needShowAgree = true;
			if (!TextUtils.isEmpty(responseAgreement.agreeDisplayYn)) {
				boolean isApp = responseAgreement.agreeDisplayYn.equals("0") ? false : true;
				needShowAgree = isApp;
				if (!needShowAgree) {
					// Consent display is off, so the login is sent at once with the current
					// requiredTermsAgreed, and the request is stored for back-press handling.
					activity.currentRequest = activity.createLoginRequest(activity.isHitBuild, false, activity.userName, activity.password, activity.requiredTermsAgreed, activity.deviceToken);
					return;
				}
			}

			final ViewGroup rootView = (ViewGroup) ViewFinder.findActivityView(activity, R.id.rootLayout);
			// Inflated with a null parent, so it has no layout params until addView below attaches
			// it. AgreeClickListener keeps rootView so that AgreeAnimationListener can remove the
			// panel later.
			activity.agreementView = activity.inflater.inflate(R.layout.layout_personal_info_agreement, null);
			Button agreeButton = (Button) ViewFinder.findChildView(activity.agreementView, R.id.btn_agree);
			String label = TTTalkApplication.AppSettingsProvider.getAppSettings().getTitle();
			activity.bindAgreementText(activity.agreementView, agreeButton, label);
			agreeButton.setOnClickListener(new AgreeClickListener(this, rootView));
			rootView.addView(activity.agreementView);
		} else {
			ResponseLoginUser responseLogin = (ResponseLoginUser) responsebase;
			// A reply that parsed but reports failure shows a generic invalid-response message and
			// reopens the login form.
			if (responseLogin.isFailed()) {
				activity.setLoginFormVisible(true);
				String errorMessage = activity.getResources().getString(R.string.error_network_invalid_reponse);
				DialogHelper.create(activity, 4278190080L, errorMessage, null).show();
				return;
			}

			// All account fields are written through one editor and saved by the single
			// commitEditor call below.
			SharedPreferences.Editor editor = activity.settings.edit();
			activity.settings.setLoginId(editor, responseLogin.loginAccnt);
			activity.settings.setUserNo(editor, responseLogin.userNo);
			activity.settings.setUserId(editor, responseLogin.userId);
			activity.settings.setUserRealName(editor, responseLogin.userNameReal);
			activity.settings.setUserName(editor, responseLogin.userName);
			activity.settings.setUserThumbUrl(editor, responseLogin.thumbUrl);
			activity.settings.setNetAccessKey(editor, responseLogin.accessKey);
			activity.settings.setMqttClientId(editor, responseLogin.clientId);
			activity.settings.setCustomerId(editor, responseLogin.custId);
			activity.settings.setLoginTime(editor, responseLogin.serverTime);
			activity.settings.commitEditor(editor);

			// Kept on the activity because loadNoticeUnreadCount sends it when fetching badge
			// counts.
			activity.userId = responseLogin.userId;
			if (Logger.DEBUG) {
				Logger.debug("TTTalkMainSplash", "onHttpSendSuccess - Login Success ==============================================================================");
				Logger.debug("TTTalkMainSplash", "onHttpSendSuccess - Login Success, userId=" + responseLogin.userId + ", clientId=" + responseLogin.clientId);
				Logger.debug("TTTalkMainSplash", "onHttpSendSuccess - Login Success ==============================================================================");
			}
			// Sync results arrive at the activity's dataCallback, where onLoaded or onError
			// decides between the main screen and an error dialog.
			activity.chatService.startSync(true);
		}
	}
}
