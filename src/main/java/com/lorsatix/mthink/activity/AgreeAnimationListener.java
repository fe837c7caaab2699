/*
 * Finishes the terms-agreement step when the agreement panel's slide-out animation ends. The panel
 * is removed from the root group that the click listener holds, and the splash layouts are reset.
 * The agreement is then sent to the server, and its reply goes to the activity's httpCallback.
 */
package com.lorsatix.mthink.activity;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListener;
import app.http.ServerApis;

class AgreeAnimationListener implements ViewPropertyAnimatorListener {
	final AgreeClickListener clickListener;

	AgreeAnimationListener(AgreeClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onAnimationStart(View view) {

	}

	@Override
	public void onAnimationEnd(View view) {
		clickListener.group.removeView(clickListener.callback.activity.agreementView);
		clickListener.callback.activity.loadingLayout.setVisibility(View.GONE);
		clickListener.callback.activity.progressLayout.setVisibility(View.INVISIBLE);
		clickListener.callback.activity.bottomLayout.setVisibility(View.GONE);
		// setLoginFormVisible(false) hides the bottom layout and makes progressLayout VISIBLE,
		// which overrides the INVISIBLE set just above.
		clickListener.callback.activity.setLoginFormVisible(false);

		// 약관 동의를 전송하고, 응답을 받은 뒤 로그인한다.
		ServerApis.agreeSiteTerms(clickListener.callback.activity, 3, clickListener.callback.activity.userName, clickListener.callback.activity.httpCallback);
	}

	@Override
	public void onAnimationCancel(View view) {

	}
}
