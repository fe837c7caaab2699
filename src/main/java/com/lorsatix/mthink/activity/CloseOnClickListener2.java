/*
 * Dialog button listener that LoginErrorRunnable uses for error codes 40122 and 40123; any button
 * finishes the splash activity reached through the runnable's callback.
 */
package com.lorsatix.mthink.activity;

import android.content.DialogInterface;

import app.dialog.DialogHelper;

class CloseOnClickListener2 implements DialogHelper.DialogClickListener {
	final LoginErrorRunnable runnable;

	CloseOnClickListener2(LoginErrorRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		runnable.callback.activity.finish();
	}
}
