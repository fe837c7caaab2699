/*
 * Runs after a failed login reply, posted with a delay by SplashCallback, to restore the login
 * form and pick a dialog by server error code. It shows a confirm dialog that can retry as a
 * forced login, a link dialog whose button closes the activity, or a plain message for any other
 * code.
 */
package com.lorsatix.mthink.activity;

import app.dialog.DialogHelper;
import app.dialog.PopupDialogs;
import app.response.ErrorResponse;

class LoginErrorRunnable implements Runnable {
	final SplashCallback callback;
	final ErrorResponse errorResponse;

	public LoginErrorRunnable(SplashCallback callback, ErrorResponse errorResponse) {
		this.callback = callback;
		this.errorResponse = errorResponse;
	}

	@Override
	public void run() {
		callback.activity.setLoginFormVisible(true);
		switch (errorResponse.code) {
			case 40102:
				DialogHelper.create(callback.activity, 4278190335L, errorResponse.message, new ResetConfirmListener(this)).show();
				break;
			case 40106:
				PopupDialogs.showLinkDialog(callback.activity, errorResponse, new CloseOnClickListener(this));
				break;
			case 40123:
			case 40122:
				PopupDialogs.showLinkDialog(callback.activity, errorResponse, new CloseOnClickListener2(this));
				break;
			default:
				DialogHelper.create(callback.activity, 4278190080L, errorResponse.message, null).show();
				break;
		}
	}
}
