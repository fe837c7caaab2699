package com.lorsatix.mthink.ui.view.material.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.DialogInterface;

import com.lorsatix.mthink.hywu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PickerDialogsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void timePickerStartsAtTheGivenTimeAndPassesTheButtonTextIds() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MARCH, 5, 22, 30);
        final int[] which = new int[2];
        final TimePickerDialog[] seen = new TimePickerDialog[1];
        TimePickerDialog dialog = TimePickerDialog.createDialog(activity, calendar.getTimeInMillis(),
                R.string.action_ok, R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        seen[0] = (TimePickerDialog) d;
                        which[which[0] == 0 ? 0 : 1] = w;
                    }
                });
        dialog.show();

        assertEquals(22, dialog.getHour());
        assertEquals(30, dialog.getMinute());
        dialog.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        dialog.findViewById(com.rey.material.app.Dialog.ACTION_NEGATIVE).performClick();
        assertSame(dialog, seen[0]);
        assertEquals(R.string.action_ok, which[0]);
        assertEquals(R.string.action_cancel, which[1]);
    }

    @Test
    public void datePickerStartsAtTheGivenDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2031, Calendar.JULY, 9, 10, 0);
        final int[] which = new int[1];
        DialogDatePicker dialog = DialogDatePicker.createDialog(activity, calendar.getTimeInMillis(),
                R.string.action_ok, R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        which[0] = w;
                    }
                });
        dialog.show();

        assertEquals(2031, dialog.getYear());
        assertEquals(Calendar.JULY, dialog.getMonth());
        assertEquals(9, dialog.getDay());
        dialog.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        assertEquals(R.string.action_ok, which[0]);
    }
}
