/*
 * Looks up views by id from an activity or a parent view, throwing IllegalArgumentException when
 * none is found, and casts the result unchecked to the caller's expected type.
 */
package com.lorsatix.mthink.ui;

import android.app.Activity;
import android.view.View;

public class ViewFinder {

	private static View requireView(View view) {
		if (view == null) {
			throw new IllegalArgumentException("View doesn't exist");
		}
		return view;
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T findActivityView(Activity activity, int id) {
		return (T) requireView(activity.findViewById(id));
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T findChildView(View view, int id) {
		return (T) requireView(view.findViewById(id));
	}
}
