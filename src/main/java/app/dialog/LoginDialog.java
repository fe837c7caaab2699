/*
 * Gathers an id and password in a BaseDialog built from the login layout, and requires two
 * agreement checkboxes before passing the trimmed values to a listener. Each agreement button
 * opens a separate AgreementDialog, whose result comes back through onAgreementResult to tick or
 * untick the matching checkbox. Filling both fields through setId and setPassword ticks both
 * agreements. The dialog is not closed after a login; the caller uses dismiss, and the window and
 * listener accessors forward to the inner dialog.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.lorsatix.mthink.hywu.R;

public class LoginDialog implements View.OnClickListener {
    private Context context = null;
    private BaseDialog dialog = null;
    private AgreementDialog agreementDialog = null;

    private CheckBox personalCheck = null;
    private CheckBox serviceCheck = null;

    private View personalAgreementButton = null;
    private View serviceAgreementButton = null;

    private EditText idField = null;
    private EditText passwordField = null;

    private Spinner spinner = null;
    private AppCompatAutoCompleteTextView autoCompleteField = null;
    private String input = "";

    private Button loginButton = null;

    private LoginListener listener = null;

    public static interface LoginListener {
        void onLogin(DialogInterface dialog, String id, String password);
    }

    /**
     * Held as a field so every AgreementDialog this instance opens reports back to the same
     * handler.
     */
    private final AgreementDialog.AgreementListener agreementListener = this::onAgreementResult;

    private LoginDialog setup(Context context, LoginListener listener) {
        this.context = context;

        dialog = new BaseDialog.Builder(context, R.layout.dialog_login).build();
        dialog.setCanceledOnTouchOutside(false);

        personalCheck = (CheckBox) dialog.findViewById(R.id.chk_agree_personal);
        serviceCheck = (CheckBox) dialog.findViewById(R.id.chk_agree_service);

        personalAgreementButton = dialog.findViewById(R.id.btn_personal_agreement);
        serviceAgreementButton = dialog.findViewById(R.id.btn_service_agreement);

        idField = (EditText) dialog.findViewById(R.id.edit_user_id);
        passwordField = (EditText) dialog.findViewById(R.id.edit_user_password);
        loginButton = (Button) dialog.findViewById(R.id.btn_login);

        idField.setPrivateImeOptions("defaultInputmode=english;");

        loginButton.setOnClickListener(this);
        personalAgreementButton.setOnClickListener(this);
        serviceAgreementButton.setOnClickListener(this);

        this.listener = listener;

        return this;
    }

    public static LoginDialog create(Context context, LoginListener listener) {
        return (new LoginDialog()).setup(context, listener);
    }

    // 240: personal information agreement, 15: service agreement
    private void onAgreementResult(DialogInterface dialog, long type, boolean agree) {
        // A disagree answer unticks the box, so reopening an agreement and declining withdraws
        // consent given earlier.
        if (type == 240L) {
            personalCheck.setChecked(agree);
        } else if (type == 15L) {
            serviceCheck.setChecked(agree);
        }
    }

    /**
     * Builds a fresh AgreementDialog on each call and replaces the previous reference.
     * FLAG_NOT_TOUCH_MODAL lets touches outside the agreement window pass to the windows behind it
     * instead of being consumed.
     */
    private void showAgreement(Context context, long type) {
        agreementDialog = AgreementDialog.create(context, agreementListener);
        agreementDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        agreementDialog.setAgreementType(type);
        agreementDialog.show();
    }

    /**
     * setPassword and setId each tick both agreements only when the other field is already
     * non-empty. So calling setId with a saved id and then setPassword with a saved password ticks
     * them on the second call.
     */
    public void setPassword(String password) {
        passwordField.setText(password);
        if(!TextUtils.isEmpty(idField.getText())) {
            personalCheck.setChecked(true);
            serviceCheck.setChecked(true);
        }
    }

    public void setId(String id) {
        idField.setText(id);
        if(!TextUtils.isEmpty(passwordField.getText())) {
            personalCheck.setChecked(true);
            serviceCheck.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Checks run in a fixed order: personal agreement, service agreement, id, then password.
        // The first failure shows one error prompt and stops, and only the id and password
        // failures move focus.
        if (v.getId() == R.id.btn_login) {
            String id = idField.getText().toString().trim();
            String password = passwordField.getText().toString().trim();
            if (!personalCheck.isChecked()) {
                DialogHelper.create(context, 0xFF000000L, R.string.error_agree_personal_information_use, null).show();
                return;
            }
            if (!serviceCheck.isChecked()) {
                DialogHelper.create(context, 0xFF000000L, R.string.error_agree_service, null).show();
                return;
            }
            if (TextUtils.isEmpty(id)) {
                DialogHelper.create(context, 0xFF000000L, R.string.error_input_empty_id, null).show();
                idField.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(password)) {
                DialogHelper.create(context, 0xFF000000L, R.string.error_input_empty_password, null).show();
                passwordField.requestFocus();
                return;
            }

            // Reached only when all four checks pass. The dialog stays open, so the listener
            // decides whether to dismiss it.
            if (listener != null) {
                listener.onLogin(dialog, id, password);
            }
        } else if (v.getId() == R.id.btn_personal_agreement) {
            showAgreement(context, 240L);
        } else if (v.getId() == R.id.btn_service_agreement) {
            showAgreement(context, 15L);
        }
    }

    public void dismiss() {
        this.dialog.dismiss();
    }

    public Window getWindow() {
        return this.dialog.getWindow();
    }

    public boolean isShowing() {
        return this.dialog.isShowing();
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.dialog.setOnCancelListener(listener);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dialog.setOnDismissListener(listener);
    }

    public void show() {
        this.dialog.show();
    }
}
