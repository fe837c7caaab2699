/*
 * Binds the photo, name and department views of the side menu header after inflation and exposes
 * them as public fields for the owner to fill.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.ViewFinder;

public class HeaderSlidingMenu extends RelativeLayout {
	public CircleImageView userPhoto;
	public TextView userNameText;
	public TextView userDeptText;
	
	public HeaderSlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * These fields stay null until inflation finishes, so callers must wait for it before using
	 * them.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		userPhoto = (CircleImageView) ViewFinder.findChildView(this,
				R.id.user_photo_image);
		userNameText = (TextView) ViewFinder.findChildView(this,
				R.id.user_name_text);
		userDeptText = (TextView) ViewFinder.findChildView(this,
				R.id.user_dept_text);
	}

}
