/*
 * Creates the progress dialog through BaseDialog.Builder with the progress layout and returns it;
 * the caller shows and dismisses it.
 */
package app.dialog;

import android.content.Context;

import com.lorsatix.mthink.hywu.R;

/**
 * Progress dialog on R.layout.dialog_progress, returned unshown. BaseDialog gives that layout the
 * dim-less theme.
 */
public final class LoadingDialogFactory {

    private LoadingDialogFactory() {
    }

    public static BaseDialog create(Context context) {
        return new BaseDialog.Builder(context, R.layout.dialog_progress).build();
    }
}
