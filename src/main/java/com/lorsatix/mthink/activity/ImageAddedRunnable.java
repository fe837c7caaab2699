package com.lorsatix.mthink.activity;

import com.lorsatix.mthink.common.FileLoader;

/**
 * Runs on the UI thread once for each image that saved successfully.
 */
class ImageAddedRunnable implements Runnable {

	public void run() {
		imageLoadTask.activity.addImage(image);
		// Refresh the view once, after the first image has been added
		if (imageLoadTask.images.size() == 1) {
			imageLoadTask.activity.contentView.post(new RefreshRunnable(this));
		}
	}

	final ImageLoadTask imageLoadTask;
	final FileLoader.FileImage image;

	ImageAddedRunnable(ImageLoadTask imageloadtask, FileLoader.FileImage fileimage) {
		super();
		imageLoadTask = imageloadtask;
		image = fileimage;
	}
}
