/*
 * Fills a list from a layout resource with rows from a shared content store, handing view setup
 * and binding to an optional listener. Filtering runs one of three store searches keyed by the
 * device email, chosen by two flags, and sends the result count to the listener on the UI thread.
 */
package ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;

import debug.Logger;
import app.settings.AppConfig;

import com.lorsatix.mthink.store.TTTalkContent;

public class DataCursorAdapter extends ResourceCursorAdapter {

	private TTTalkContent.ContentStore dataSource = TTTalkContent.ContentStore.getInstance();
	/**
	 * Read once when the adapter is built, so every later search uses the email present at
	 * construction.
	 */
	private String sourceKey = AppConfig.DeviceInfo.getEmail();

	private Activity activity = null;

	/**
	 * When true, searchAlternate is used whatever prefixMode holds.
	 */
	private boolean alternateQuery = false;
	
	private boolean prefixMode = false;

	private DataCursorAdapterListener listener = null;

	public static interface DataCursorAdapterListener {
		public void newView2(Context context, View view, ViewGroup parent);

		public void bindView2(View view, Context context, Cursor cursor);

		public void onQueryResult(DataCursorAdapter adapter, int count);
	}

	public DataCursorAdapter(Activity activity, int layout, Cursor c) {
		// Passing false turns off auto-requery, so the cursor changes only through changeCursor or
		// the filter.
		super(activity, layout, c, false);
		this.activity = activity;
	}

	public DataCursorAdapter(Activity activity, int layout, Cursor c, boolean prefixMode) {
		super(activity, layout, c, false);
		this.activity = activity;
		this.prefixMode = prefixMode;
	}

	public DataCursorAdapter(Activity activity, int layout, Cursor c, boolean prefixMode, boolean alternateQuery) {
		super(activity, layout, c, false);
		this.activity = activity;
		this.prefixMode = prefixMode;
		this.alternateQuery = alternateQuery;
	}

	public void closeCursor() {
		Cursor cursor = getCursor();

		if (cursor != null) {
			if (Logger.enabled) Logger.log("MTHINK", "DataCursorAdapter.close - close Cursor");
			cursor.close();
		}
	}

	/**
	 * changeCursor closes the previous cursor, and the method returns true in every case.
	 */
	public boolean replaceCursor(Cursor cursor) {
		changeCursor(cursor);
		return true;
	}
	
	public void setAlternateQuery(boolean alternate) {
		alternateQuery = alternate;
	}
	
	public void setListener(DataCursorAdapterListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// With no listener set, rows keep the inflated layout unchanged.
		if (listener != null) {
			listener.bindView2(view, context, cursor);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);

		if (listener != null) {
			listener.newView2(context, view, parent);
		}
		
		return view;
	}

	// Runs the filter query and reports the result count to the listener on the UI thread
	@Override
	public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
		// A null constraint searches with an empty string.
		String query = (constraint == null) ? "" : constraint.toString();

		Cursor cursor = null;
		
		if (alternateQuery) {
			cursor = dataSource.searchAlternate(sourceKey, query);
			
		} else {
			if (prefixMode) {
				cursor = dataSource.searchPrefix(sourceKey, query);
				
			} else {
				cursor = dataSource.search(sourceKey, query);
			}
		}

		// Counting here on the background thread fills the cursor before the UI sees it, and a
		// null cursor counts as 0.
		final int resultCount = (cursor == null) ? 0 : cursor.getCount();
		
		// The listener field is read again when the UI task runs, so a listener cleared in between
		// receives no result.
		if (listener != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final DataCursorAdapterListener currentListener = listener;
					if (currentListener == null) {
						return;
					}
					synchronized (currentListener) {
						currentListener.onQueryResult(DataCursorAdapter.this, resultCount);
					}
				}
			});
		}

		// The framework filter passes this cursor to changeCursor, which closes the previous one.
		return cursor;
	}

}
