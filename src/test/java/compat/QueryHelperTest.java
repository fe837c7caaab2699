/*
 * Checks QueryHelper.query against a provider registered in the test: a normal query returns the
 * provider's single row, a cancelled androidx CancellationSignal surfaces as androidx's
 * OperationCanceledException, and any other provider exception reaches the caller unchanged. Each
 * test registers RowsProvider under the compat.test authority, which is what makes the ROWS and
 * BROKEN addresses resolve through the application's resolver.
 */
package compat;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueryHelperTest {

  /**
   * Path /rows, answered with one row named "row".
   */
  private static final Uri ROWS = Uri.parse("content://compat.test/rows");
  /**
   * Path /broken, where the provider throws IllegalArgumentException.
   */
  private static final Uri BROKEN = Uri.parse("content://compat.test/broken");

  /** Answers one row, honours the cancellation signal, and fails for the "broken" path. */
  public static class RowsProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder, CancellationSignal signal) {
      // The signal is checked before any work, so a cancelled query throws the platform
      // OperationCanceledException, which QueryHelper has to turn into the androidx one.
      if (signal != null) signal.throwIfCanceled();
      // This exception is not about cancellation, so QueryHelper has to pass it on unchanged.
      if (uri.getPath().equals("/broken")) throw new IllegalArgumentException("broken");
      MatrixCursor cursor = new MatrixCursor(new String[] {"name"});
      cursor.addRow(new Object[] {"row"});
      return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder) {
      // The five-argument form delegates with a null signal, so both resolver entry points answer
      // alike.
      return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void queriesThroughTheResolverAndMapsCancellation() {
    // Each test registers the provider again, since Robolectric sets up a new environment for
    // every test.
    Robolectric.setupContentProvider(RowsProvider.class, "compat.test");
    androidx.core.os.CancellationSignal signal = new androidx.core.os.CancellationSignal();

    Cursor cursor = QueryHelper.query(RuntimeEnvironment.getApplication().getContentResolver(),
        ROWS, null, null, null, null, signal);
    cursor.moveToFirst();
    assertEquals("row", cursor.getString(0));

    // The same signal is cancelled, so the next query must fail before returning a cursor.
    signal.cancel();
    try {
      QueryHelper.query(RuntimeEnvironment.getApplication().getContentResolver(),
          ROWS, null, null, null, null, signal);
      // Reached only if no exception was thrown, which fails the test.
      throw new AssertionError("expected androidx OperationCanceledException");
    } catch (androidx.core.os.OperationCanceledException expected) {
    }
  }

  @Test(expected = IllegalArgumentException.class)
  public void otherFailuresPassThroughUnchanged() {
    Robolectric.setupContentProvider(RowsProvider.class, "compat.test");
    QueryHelper.query(RuntimeEnvironment.getApplication().getContentResolver(),
        BROKEN, null, null, null, null, null);
  }
}
