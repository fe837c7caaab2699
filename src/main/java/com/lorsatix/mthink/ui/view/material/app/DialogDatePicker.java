/*
 * Builds a library date picker dialog preset to a given instant and sends both action buttons to
 * one DialogInterface listener. The button's title resource id is passed as the which argument, so
 * the caller tells the buttons apart by the same ids it passed in.
 */
package com.lorsatix.mthink.ui.view.material.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The date picker dialog of com.github.rey5137:material, built by one call. Its listener gets the
 * string resource id of the pressed button as {@code which}.
 */
public class DialogDatePicker extends com.rey.material.app.DatePickerDialog {

    public DialogDatePicker(Context context) {
        super(context);
    }

    /**
     * A dialog set to the day of {@code timeMillis}, with an OK and a cancel button titled by the
     * two string ids; neither button dismisses it by itself.
     */
    public static DialogDatePicker createDialog(Context context, long timeMillis, final int okRes, final int cancelRes,
                                                final DialogInterface.OnClickListener listener) {
        final DialogDatePicker dialog = new DialogDatePicker(context);
        dialog.date(timeMillis);
        dialog.positiveAction(okRes);
        dialog.negativeAction(cancelRes);
        // Captures the final dialog and okRes, so the callback reports exactly the ids given to
        // createDialog; for example, which equals okRes for the positive button.
        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(dialog, okRes);
            }
        });
        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(dialog, cancelRes);
            }
        });
        return dialog;
    }
}
