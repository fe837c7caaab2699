/*
 * A tab label whose text switches between a selected colour in bold and an unselected colour in
 * normal weight when setSelected is called.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;

public class TabItemTextView extends RelativeLayout {

	private TextView textView;

	private int selectedColor;
	private int unselectedColor;
	
	/**
	 * Must be called before setSelected; until then both colours are 0.
	 */
	public void setColors(int selected, int unselected) {
		this.selectedColor = selected;
		this.unselectedColor = unselected;
	}
	
	/**
	 * Returns null instead of an empty string when the label has no text.
	 */
	public String getTabTextString(){
		String tabString = null;
		if(!TextUtils.isEmpty(textView.getText().toString())){
			tabString = textView.getText().toString();
		}
		return tabString;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		textView = (TextView) findViewById(R.id.tab_item_text);
	}

	@Override
	public void setSelected(boolean selected) {
		if (selected) {
			textView.setTextColor(selectedColor);
			textView.setTypeface(Typeface.DEFAULT_BOLD);

		} else {
			textView.setTextColor(unselectedColor);
			textView.setTypeface(Typeface.DEFAULT);
		}
	}

	public TabItemTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Returns this so calls can be chained.
	 */
	public TabItemTextView setText(int resid) {
		textView.setText(resid);
		return this;
	}

}
