/*
 * Shows a bounded number wheel in a dialog and reports the chosen value through one callback. The
 * private constructor, reached only through create, sets up the picker and then wires both buttons
 * through bindButton, which tags each click with its DialogInterface constant. getNumber reads the
 * same picker, so it returns whatever the wheel shows at the moment of the call.
 */
package com.lorsatix.mthink.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import com.lorsatix.mthink.hywu.R;

import app.dialog.BaseDialog;

/**
 * Number choice dialog on R.layout.dialog_number, which BaseDialog sizes and themes. Button 1 reports
 * BUTTON_POSITIVE and button 2 BUTTON_NEGATIVE with the number shown; the listener dismisses the
 * dialog itself, as DialogHelper's listeners do.
 */
public class NumberPickerDialog extends BaseDialog {

    /**
     * which is BUTTON_POSITIVE or BUTTON_NEGATIVE; selectedNumber is read when the button is
     * clicked, so a negative click also carries the current number.
     */
    public interface NumberPickerListener {
        void onNumberSelected(DialogInterface dialog, int which, int selectedNumber);
    }

    private final NumberPicker numberPicker;
    private final NumberPickerListener listener;

    private NumberPickerDialog(Context context, int min, int max, int current, NumberPickerListener listener) {
        super(context, R.layout.dialog_number);
        this.listener = listener;

        numberPicker = (NumberPicker) findViewById(R.id.number_picker);
        numberPicker.setMinValue(min);
        numberPicker.setMaxValue(max);
        // NumberPicker clamps a current value outside min..max to the nearest bound.
        numberPicker.setValue(current);
        // With wrapping off the wheel stops at its bounds: for min 1 and max 10, scrolling up from
        // 10 stays at 10 instead of rolling over to 1.
        numberPicker.setWrapSelectorWheel(false);

        bindButton(R.id.dialog_button1, DialogInterface.BUTTON_POSITIVE);
        bindButton(R.id.dialog_button2, DialogInterface.BUTTON_NEGATIVE);
    }

    public static NumberPickerDialog create(Context context, int min, int max, int current, NumberPickerListener listener) {
        return new NumberPickerDialog(context, min, max, current, listener);
    }

    public int getNumber() {
        return numberPicker.getValue();
    }

    /**
     * Without a listener a button only dismisses the dialog.
     */
    private void bindButton(int buttonId, final int which) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // This path does not dismiss the dialog, so it stays open until the listener
                    // dismisses it.
                    listener.onNumberSelected(NumberPickerDialog.this, which, numberPicker.getValue());
                } else {
                    dismiss();
                }
            }
        });
    }
}
