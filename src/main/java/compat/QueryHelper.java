/*
 * Forwards a content query to ContentResolver.query, unwrapping an optional androidx
 * CancellationSignal into the platform signal object it holds, or passing null when none is given.
 */
package compat;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

public final class QueryHelper {

    public static Cursor query(ContentResolver resolver, Uri u, String[] projection, String selection, String[] selectionArgs, String sortOrder, androidx.core.os.CancellationSignal cancellation) {
        try {
            // The cast is needed because getCancellationSignalObject returns Object.
            return resolver.query(u, projection, selection, selectionArgs, sortOrder, (CancellationSignal) (cancellation != null ? cancellation.getCancellationSignalObject() : null));
        } catch (Exception e) {
            // Android's cancellation exception is turned into androidx's OperationCanceledException; all other
            // failures are rethrown unchanged.
            if (e instanceof OperationCanceledException) {
                throw new androidx.core.os.OperationCanceledException();
            }
            throw e;
        }
    }
}
