/*
 * Abstract CursorAdapter base that passes flag 0 to the superclass, so no auto-requery or content
 * observer is set up. Subclasses decide cursor usability, and closeCursor closes any current
 * cursor.
 */
package ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import debug.Logger;

public abstract class AbstractDataCursorAdapter extends CursorAdapter {
	
	public interface ViewBinder {
		public View newView(Context context, Cursor cursor, ViewGroup parent);

		public void bindView(View view, Context context, Cursor cursor);

		public void release();
	}

	public AbstractDataCursorAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}

	public abstract boolean isCursorUsable(Cursor cursor);
	
	public void closeCursor() {
		Cursor cursor = getCursor();

		if (cursor != null) {
			if (Logger.enabled) Logger.log("MTHINK", "DataCursorAdapter.close - close Cursor");
			// Closing does not detach the cursor, so getCursor still returns it afterwards.
			cursor.close();
		}
	}

}
