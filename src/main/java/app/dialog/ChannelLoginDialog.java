/*
 * Collects a user id in a BaseDialog built from the channel-login layout and hands it to a
 * listener. The password field is hidden in setup, so a submission carries whatever that hidden
 * field holds after trimming. The dialog stays open after a submission; the caller closes it
 * through dismiss.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorsatix.mthink.hywu.R;

public class ChannelLoginDialog {
    private Context context = null;
    private BaseDialog dialog = null;
    private EditText idField = null;
    private EditText passwordField= null;
    private Button loginButton =null;
    private ChannelLoginListener listener =null;

    public static interface ChannelLoginListener {
        void onLogin(DialogInterface dialog, String id, String password);
    }
    private ChannelLoginDialog setup(Context context, ChannelLoginListener listener) {
        this.context = context;

        dialog = new BaseDialog.Builder(context, R.layout.dialog_login_channel).build();
        dialog.setCanceledOnTouchOutside(false);

        idField = (EditText) dialog.findViewById(R.id.edit_user_id);
        passwordField = (EditText) dialog.findViewById(R.id.edit_user_password);
        loginButton = (Button) dialog.findViewById(R.id.btn_login);

        // clickListener is a field initializer, so it already exists when setup runs after
        // construction.
        loginButton.setOnClickListener(clickListener);

        // Private IME option that asks the keyboard to start in English input mode.
        idField.setPrivateImeOptions("defaultInputmode=english;");

        passwordField.setVisibility(View.GONE);

        this.listener = listener;

        return this;
    }

    public static ChannelLoginDialog create(Context context, ChannelLoginListener listener) {
        return (new ChannelLoginDialog()).setup(context, listener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.btn_login) {
                // Both values are trimmed, so an id made only of spaces counts as empty.
                String id = idField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();

                // An empty id shows an error prompt, moves focus to the id field and stops, so the
                // listener only ever sees a non-empty id.
                if (TextUtils.isEmpty(id)) {
                    if (TextUtils.isEmpty(id)) {
                        DialogHelper.create(context, 0xFF000000L, R.string.error_input_empty_id, null).show();
                        idField.requestFocus();
                    } else if (TextUtils.isEmpty(password) && passwordField.getVisibility() == View.VISIBLE) {
                        DialogHelper.create(context, 0xFF000000L, R.string.error_input_empty_password, null).show();
                        passwordField.requestFocus();
                    }
                    return;
                }
                if (listener != null) {
                    listener.onLogin(dialog, id, password);
                }
            }
        }
    };

    public void dismiss() {
        this.dialog.dismiss();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dialog.setOnDismissListener(listener);
    }

    public void show() {
        this.dialog.show();
    }
}
