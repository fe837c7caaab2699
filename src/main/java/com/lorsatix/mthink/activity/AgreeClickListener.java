/*
 * Handles the agree button on the terms panel. Without required consent it shows a dialog and
 * stops. Otherwise it slides the panel down by its measured height while fading it to 0.1 alpha
 * over 300 ms, and AgreeAnimationListener continues the flow when that ends.
 */
package com.lorsatix.mthink.activity;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import app.dialog.DialogHelper;

class AgreeClickListener implements View.OnClickListener {
	final SplashCallback callback;
	final ViewGroup group;

	AgreeClickListener(SplashCallback callback, ViewGroup group) {
		this.callback = callback;
		this.group = group;
	}

	@Override
	public void onClick(View v) {
		if (!callback.activity.requiredTermsAgreed){
			DialogHelper.create(callback.activity, 4278190080L, "필수항목 동의 후 서비스 이용이 가능합니다.", null).show();
			return;
		}
		ViewCompat.animate(callback.activity.agreementView)
				.translationY(callback.activity.agreementView.getMeasuredHeight())
				.alpha(0.1f)
				.setDuration(300L)
				.setListener(new AgreeAnimationListener(this))
				.start();

	}
}
