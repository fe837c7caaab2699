package compat;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import cancellation.CancellationProvider;
import cancellation.QueryCanceledException;

public final class QueryHelper {

    public static Cursor query(ContentResolver resolver, Uri u, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationProvider cancellation) {
        try {
            // A null provider passes no cancellation signal to the resolver.
            return resolver.query(u, projection, selection, selectionArgs, sortOrder, (CancellationSignal) (cancellation != null ? cancellation.getCancellationSignal() : null));
        } catch (Exception e) {
            // Android's cancellation exception is turned into QueryCanceledException; all other
            // failures are rethrown unchanged.
            if (e instanceof OperationCanceledException) {
                throw new QueryCanceledException();
            }
            throw e;
        }
    }
}
