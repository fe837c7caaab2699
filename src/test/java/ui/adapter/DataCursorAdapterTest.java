/*
 * Checks DataCursorAdapter with a real inflated list row. Rows are filled only through the
 * listener's newView2 and bindView2. Replacing or closing the cursor closes it.
 * TTTalkApplication.appContext is a static field this test sets, so the @After method clears it.
 */
package ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsatix.mthink.TTTalkApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataCursorAdapterTest {

  @After
  public void clearAppContext() {
    TTTalkApplication.appContext = null;
  }

  private static MatrixCursor names(String... names) {
    MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
    for (int i = 0; i < names.length; i++) cursor.addRow(new Object[] {i, names[i]});
    return cursor;
  }

  @Test
  public void listenerBindsRowsAndReplacedCursorClosesTheOldOne() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    TTTalkApplication.appContext = activity.getApplicationContext();
    MatrixCursor first = names("Alice", "Bob");
    DataCursorAdapter adapter =
        new DataCursorAdapter(activity, android.R.layout.simple_list_item_1, first);
    ViewGroup parent = new FrameLayout(activity);

    // Without a listener the inflated row stays unbound.
    TextView unbound = (TextView) adapter.getView(0, null, parent);
    // simple_list_item_1 inflates a TextView with empty text, so "" shows that nothing was bound.
    assertEquals("", unbound.getText().toString());

    adapter.setListener(new DataCursorAdapter.DataCursorAdapterListener() {
      @Override public void newView2(Context context, View view, ViewGroup p) {
        view.setTag("created");
      }
      @Override public void bindView2(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
      }
      @Override public void onQueryResult(DataCursorAdapter a, int count) {
      }
    });
    // With no convertView, the adapter inflates a new row and calls newView2 on it, then bindView2
    // with the cursor at position 1.
    TextView row = (TextView) adapter.getView(1, null, parent);
    assertEquals("Bob", row.getText().toString());
    assertEquals("created", row.getTag());

    // replaceCursor closes the cursor it replaces and takes its count from the new one: one row,
    // for "Carol".
    adapter.replaceCursor(names("Carol"));
    assertTrue(first.isClosed());
    assertEquals(1, adapter.getCount());
    adapter.closeCursor();
    // closeCursor closes the current cursor, yet getCursor still returns it.
    assertTrue(adapter.getCursor().isClosed());
  }
}
