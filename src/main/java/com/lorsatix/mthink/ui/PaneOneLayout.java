/*
 * Vertical layout holding one pane container, whose id getOnePaneId hands to the stack that adds
 * fragments into it. It also tracks an integer pane state. A value set or restored before the
 * first size change is parked as pending, and the first onSizeChanged marks the view as laid out
 * and applies it. The state is written into the saved instance state and read back from it.
 */
package com.lorsatix.mthink.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lorsatix.mthink.hywu.R;

public class PaneOneLayout extends LinearLayout {
	/**
	 * Means both that there is no state yet and that no state is pending.
	 */
	private static final int DEFAULT_PANE = -1;

	public interface PaneStateCallback {
	}

	private int paneState = DEFAULT_PANE;
	private int pendingState = DEFAULT_PANE;
	private boolean laidOut;

	private View onePaneView;
	private PaneStateCallback callback = NoOpCallback.NO_OP;

	public PaneOneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		initOrientation();
	}

	private void initOrientation() {
		setOrientation(LinearLayout.VERTICAL);
	}

	private boolean applyPaneState(int newState, boolean forceNotify) {
		if (!laidOut) {
			pendingState = newState;
			return false;
		}
		// Once the view is laid out, only 0 is accepted as a new state; any other value that
		// differs from the current one throws IllegalStateException.
		if (newState == paneState) {
			return false;
		}
		paneState = newState;
		if (paneState == 0) {
			return true;
		} else {
			throw new IllegalStateException();
		}
	}

	private void applyPendingState() {
		if (pendingState != DEFAULT_PANE) {
			applyPaneState(pendingState, false);
			// Cleared so the parked value is used at most once.
			pendingState = DEFAULT_PANE;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		onePaneView = findViewById(R.id.one_pane);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable savedInstanceState) {
		SavedState ss = (SavedState) savedInstanceState;
		super.onRestoreInstanceState(ss.getSuperState());

		// Parked rather than applied, since the view may not be laid out yet. For example, a saved
		// 0 becomes paneState on the first size change.
		pendingState = ss.paneState;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState ss = new SavedState(super.onSaveInstanceState());
		ss.paneState = paneState;
		return ss;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!laidOut) {
			laidOut = true;
			applyPendingState();
		}
	}

	public int getOnePaneId() {
		return R.id.one_pane;
	}

	public int getPaneState() {
		return paneState;
	}

	public void setCallback(PaneStateCallback callback) {
		// Keeps the field non-null by substituting the no-op callback.
		if (callback == null) {
			callback = NoOpCallback.NO_OP;
		}
		this.callback = callback;
	}

	private static final class NoOpCallback implements PaneStateCallback {
		public static final PaneStateCallback NO_OP = new NoOpCallback();
	}

	private static class SavedState extends BaseSavedState {
		int paneState;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// Reads in the order writeToParcel wrote: the superclass data first, then the state.
			this.paneState = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.paneState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
