/*
 * Builds a library time picker dialog preset to the local hour and minute of an instant and sends
 * both action buttons to one DialogInterface listener. The button's title resource id is passed as
 * which.
 */
package com.lorsatix.mthink.ui.view.material.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.Calendar;

/**
 * The time picker dialog of com.github.rey5137:material, built by one call. Its listener gets the
 * string resource id of the pressed button as {@code which}.
 */
public class TimePickerDialog extends com.rey.material.app.TimePickerDialog {

    public TimePickerDialog(Context context) {
        super(context);
    }

    /**
     * A dialog set to the hour and minute of {@code timeMillis}, with an OK and a cancel button
     * titled by the two string ids; neither button dismisses it by itself.
     */
    public static TimePickerDialog createDialog(Context context, long timeMillis, final int okRes, final int cancelRes,
                                                final DialogInterface.OnClickListener listener) {
        final TimePickerDialog dialog = new TimePickerDialog(context);
        // Splits the instant in the default time zone, so the same millis can give different hours
        // on devices in different zones. For example, an instant at 14:05 local time presets hour
        // 14 and minute 5, and the seconds are dropped.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        // HOUR_OF_DAY runs from 0 to 23, so afternoon times are not folded into twelve-hour
        // values.
        dialog.hour(calendar.get(Calendar.HOUR_OF_DAY)).minute(calendar.get(Calendar.MINUTE));
        dialog.positiveAction(okRes);
        dialog.negativeAction(cancelRes);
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
