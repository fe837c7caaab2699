/*
 * A tab icon that switches between two drawable resources on setSelected and shows an optional
 * count badge.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;

import app.util.AppUtils;

public class TabItemView extends RelativeLayout {

	private ImageView iconView;
	private TextView badgeView;

	private int unselectedIconRes;
	private int selectedIconRes;

	/**
	 * Set before the first setSelected call; until then both resource ids are 0.
	 */
	public void setIcons(final int unselectedIcon, final int selectedIcon) {
		this.unselectedIconRes = unselectedIcon;
		this.selectedIconRes = selectedIcon;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		iconView = (ImageView) findViewById(R.id.tab_icon);
		badgeView = (TextView) findViewById(R.id.tab_bagde);
		badgeView.setVisibility(View.GONE);
	}
	
	/**
	 * Zero or a negative number hides the badge. Its text is still set from AppUtils.formatCount
	 * either way.
	 */
	public void setBadgeNumber(int number){
		badgeView.setVisibility(number <= 0 ? View.GONE : View.VISIBLE);
		badgeView.setText(AppUtils.formatCount(number));
	}

	@Override
	public void setSelected(boolean selected) {
		if (selected) {
			iconView.setImageResource(selectedIconRes);

		} else {
			iconView.setImageResource(unselectedIconRes);
		}
	}

	public TabItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
