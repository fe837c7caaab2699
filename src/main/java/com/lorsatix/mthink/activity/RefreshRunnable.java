/*
 * Redraws the compose activity's content view, reaching the activity through the
 * ImageAddedRunnable and its ImageLoadTask.
 */
package com.lorsatix.mthink.activity;

class RefreshRunnable implements Runnable {

	public void run() {
		FeedComposeActivity feedcomposeactivity = imageAddedRunnable.imageLoadTask.activity;
		feedcomposeactivity.refreshView(feedcomposeactivity.contentView);
	}

	final ImageAddedRunnable imageAddedRunnable;

	RefreshRunnable(ImageAddedRunnable imageaddedrunnable) {
		super();
		imageAddedRunnable = imageaddedrunnable;
	}
}
