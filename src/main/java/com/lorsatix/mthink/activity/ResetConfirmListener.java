/*
 * Handles the confirm dialog that LoginErrorRunnable shows for code 40102. Any button dismisses
 * it. Only the positive button switches to the progress view, closes the login dialog if one is
 * held, and starts a forced login with the stored user name, keeping the request so that back
 * presses are ignored while it runs.
 */
package com.lorsatix.mthink.activity;

import android.content.DialogInterface;

import app.dialog.DialogHelper;
import debug.Logger;

class ResetConfirmListener implements DialogHelper.DialogClickListener {
	final LoginErrorRunnable runnable;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (DialogInterface.BUTTON_POSITIVE == which) {
			runnable.callback.activity.setLoginFormVisible(false);
			if (runnable.callback.activity.dialog != null) {
				runnable.callback.activity.dialog.dismiss();
			}
			if (Logger.DEBUG) {
				Logger.debug("TTTalkMainSplash", "requestLoginWithReset - Login after reset old token in server");
			}
			runnable.callback.activity.currentRequest = runnable.callback.activity.loginWithUserId(runnable.callback.activity.userName);
		}
	}

	ResetConfirmListener(LoginErrorRunnable runnable) {
		this.runnable = runnable;
	}
}
