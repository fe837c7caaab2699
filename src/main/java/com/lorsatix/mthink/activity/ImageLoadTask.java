/*
 * Copies each picked image Uri into a feed photo file off the UI thread for FeedComposeActivity.
 * Each successful save is recorded in images and posted to the UI thread as an ImageAddedRunnable.
 * Uris whose save returns null are skipped. When all are done, the activity's send button is
 * enabled.
 */
package com.lorsatix.mthink.activity;

import android.net.Uri;
import android.os.AsyncTask;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;

import java.util.ArrayList;
import java.util.Iterator;

class ImageLoadTask extends AsyncTask<Void, Void, Void> {

	protected void onPostExecute(Void void1) {
		activity.sendButton.setEnabled(true);
	}

	protected Void doInBackground(Void avoid[]) {
		for(Iterator iterator = uris.iterator(); iterator.hasNext();) {
			Uri uri = (Uri)iterator.next();
			FileLoader.FileImage fileimage = FileLoader.saveFeedPhoto(uri);
			if(fileimage != null) {
				images.add(fileimage);
				TTTalkApplication.UiThreadPoster.post(new ImageAddedRunnable(this, fileimage));
			}
		}

		return null;
	}

	final FeedComposeActivity activity;
	final ArrayList uris;
	ArrayList images;

	ImageLoadTask(FeedComposeActivity feedcomposeactivity, ArrayList arraylist) {
		super();
		images = new ArrayList();
		activity = feedcomposeactivity;
		uris = arraylist;
	}
}
