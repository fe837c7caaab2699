/*
 * Builds a message dialog and returns it unshown. The message layout is inflated through
 * BaseDialog.Builder and the text is set. Each of the three buttons is then shown or hidden from
 * one bit mask, and all their clicks go to a single listener with the matching DialogInterface
 * which value.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;

/**
 * Message dialog on R.layout.dialog_message, returned unshown. The flag bytes pick the buttons the
 * way BaseDialog.applyButtonFlags reads them: high byte button 1 (BUTTON_POSITIVE), middle bytes
 * the middle button (BUTTON_NEUTRAL), low byte button 2 (BUTTON_NEGATIVE). So 0xFF000000 shows
 * one button, 0xFF0000FF two and 0xFFFFFFFF three.
 */
public final class DialogHelper {

    /**
     * A button reports its which value here; the listener dismisses the dialog itself.
     */
    public interface DialogClickListener extends DialogInterface.OnClickListener {
    }

    private DialogHelper() {
    }

    public static BaseDialog create(Context context, long flags, int resId, DialogClickListener listener) {
        // Resolves the resource with getText, so styled text keeps its spans, then uses the
        // CharSequence overload.
        return create(context, flags, context.getText(resId), listener);
    }

    public static BaseDialog create(Context context, long flags, CharSequence message, DialogClickListener listener) {
        BaseDialog dialog = new BaseDialog.Builder(context, R.layout.dialog_message).build();
        TextView messageText = (TextView) dialog.findViewById(R.id.dialog_message_text);
        messageText.setText(message);

        bindButton(dialog, R.id.dialog_button1, (flags & 0xff000000L) != 0, DialogInterface.BUTTON_POSITIVE, listener);
        // The middle mask covers bits 8 to 23, so 0x00FF0000 shows only the neutral button. Bits
        // above 31 of the long are never tested.
        bindButton(dialog, R.id.dialog_btn_middle, (flags & 0xffff00L) != 0, DialogInterface.BUTTON_NEUTRAL, listener);
        bindButton(dialog, R.id.dialog_button2, (flags & 0xffL) != 0, DialogInterface.BUTTON_NEGATIVE, listener);
        return dialog;
    }

    /**
     * Without a listener a button only dismisses the dialog.
     */
    private static void bindButton(final BaseDialog dialog, int buttonId, boolean shown, final int which,
                                   final DialogClickListener listener) {
        View button = dialog.findViewById(buttonId);
        // GONE rather than INVISIBLE, so a hidden button takes no space in the row.
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The dialog is passed as the DialogInterface, so one listener can dismiss it
                    // or tell dialogs apart.
                    listener.onClick(dialog, which);
                } else {
                    dialog.dismiss();
                }
            }
        });
    }
}
