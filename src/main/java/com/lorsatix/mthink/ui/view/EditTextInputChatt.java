/*
 * EditText that calls its ResizeListener on every measure pass once an earlier pass has recorded a
 * nonzero height, and logs when that height grew.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import debug.Logger;

public class EditTextInputChatt extends EditText {

	public interface ResizeListener {
		public void onResize(EditTextInputChatt edittext);
	}
	// ===================== Internal Variable =========================
	private int lastHeight = 0;
	private ResizeListener resizeListener = null;

	public EditTextInputChatt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// getHeight is read before super.onMeasure, so it holds the last laid-out size and not the
		// new measurement.
		int heightResize = getHeight();

		if (lastHeight != 0) {

			if (heightResize > lastHeight) {

				Logger.debug("EditTextInputChatt", "onMeasure - mHeight=" + lastHeight + ", heightResize=" + heightResize);
			}

			if (resizeListener != null) {
				resizeListener.onResize(this);
			}
		}

		lastHeight = heightResize;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setOnResizeListener(ResizeListener listener) {
		resizeListener = listener;
	}

}
