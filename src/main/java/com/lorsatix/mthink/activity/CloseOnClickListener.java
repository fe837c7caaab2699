/*
 * Dialog button listener that LoginErrorRunnable uses for error code 40106; any button finishes
 * the splash activity reached through the runnable's callback.
 */
package com.lorsatix.mthink.activity;

import android.content.DialogInterface;

import app.dialog.DialogHelper;

class CloseOnClickListener implements DialogHelper.DialogClickListener {
	final LoginErrorRunnable runnable;

	CloseOnClickListener(LoginErrorRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		runnable.callback.activity.finish();
	}
}
