/*
 * Base class for page stacks that keeps the fragments in a list with the newest at index 0.
 * Subclasses run the fragment transactions first and then call the base push or remove to update
 * the list. transitionFor turns an enter/exit animation pair into a small code that a later pop
 * maps back to the reverse animations.
 */
package com.lorsatix.mthink.ui;

import androidx.fragment.app.FragmentManager;

import com.lorsatix.mthink.activity.ChatBaseFragment;
import com.lorsatix.mthink.activity.TTTalkActivity;
import com.lorsatix.mthink.hywu.R;

import java.util.ArrayList;

public abstract class PageStack {

	protected final ArrayList<ChatBaseFragment> pages = new ArrayList<ChatBaseFragment>();
	protected final TTTalkActivity activity;
	protected final FragmentManager fragmentManager;
	/**
	 * When true, OnePaneStack allows pushing a page whose id matches the top page.
	 */
	protected boolean locked = false;

	public PageStack(TTTalkActivity activity) {
		this.activity = activity;
		this.fragmentManager = activity.getSupportFragmentManager();
	}
	
	public ChatBaseFragment getFirstPage() {
		if (!pages.isEmpty()) {
			return pages.get(0);
		}

		return null;
	}

	public ChatBaseFragment getPage(int index) {
		// With two pages maxIndex is 1, so an index of 2 or -1 returns null.
		int maxIndex = (pages.size() - 1);
		if (index >= 0 && maxIndex >= index) {
			return pages.get(index);
		}

		return null;
	}

	public ChatBaseFragment findPageById(final int id) {
		for (ChatBaseFragment page : pages) {
			if (page.getInvalidId() == id) {
				return page;
			}
		}

		return null;
	}

	public ChatBaseFragment removeFirstPage(int enterAnim, int exitAnim) {
		if (!pages.isEmpty()) {
			ChatBaseFragment page = pages.get(0);
			if (page != null) {
				pages.remove(0);
			}
			return page;
		}

		return null;
	}

	// Code stored on a pushed page so that popping it can choose the matching reverse animation.
	public static int transitionFor(int enterAnim, int exitAnim) {
		// Example: slide_zoom_out as exit gives 3 even with slide_to_left as enter, because only
		// the exact pair slide_to_left/slide_from_right gives 1. The zoom check also runs before
		// the bottom check.
		if (enterAnim == R.anim.slide_to_left
				&& exitAnim == R.anim.slide_from_right) {
			return 1;
		}
		if (exitAnim == R.anim.slide_zoom_out) {
			return 3;
		}
		if (exitAnim == R.anim.slide_from_bottom) {
			return 2;
		}
		return 0;
	}

	public int getPageCount() {
		return pages.size();
	}

	public abstract int getLayoutId();

	public abstract void findViews();
	
	public boolean isSingle() {
		return pages.size() <= 1;
	}

	public abstract ChatBaseFragment popWithDefaultAnimation();

	public void pushPage(ChatBaseFragment page, int enterAnim, int exitAnim) {
		pages.add(0, page);
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
