/*
 * Lets the user change the account password: three fields are checked locally by
 * validatePasswords, and only a result of 0 leads to a ServerApis.changePassword request. During
 * the request a non-cancelable loading dialog is shown, and the UploadCallback dismisses it on
 * both success and failure. A successful StatusResponse closes the screen through
 * PasswordFragmentListener, while a failure shows the server's message. Local validation failures
 * map their code to a string resource shown in a dialog, and the title back button also closes
 * through the listener.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.ViewFinder;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.ServerApis;
import app.http.UploadCallback;
import debug.Logger;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.StatusResponse;
import app.util.InputUtils;

import java.util.regex.Pattern;

public class SettingsPasswordFragment extends ChatBaseFragment {
    /**
     * Notified on close; when null, neither the back button nor a successful change leaves the
     * screen.
     */
    private PasswordFragmentListener listener = null;
    private LayoutInflater inflater = null;
    private Activity activity = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;

    private EditText oldPasswordEdit = null;
    private EditText newPasswordEdit = null;
    private EditText confirmPasswordEdit = null;
    private Button changeButton = null;

    private static String logTag = "SettingsPasswordFragment";

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();

            if (id == R.id.title_left_button) {
                if (listener != null) {
                    listener.onClose(SettingsPasswordFragment.this);
                }
            } else if (id == R.id.change_password_button) {
                final String oldPassword = oldPasswordEdit.getText().toString();
                final String newPassword = newPasswordEdit.getText().toString();
                final String confirmPassword = confirmPasswordEdit.getText().toString();

                // Validation runs first and may move focus to the offending field before any
                // dialog appears.
                int resultCode = validatePasswords(oldPassword, newPassword, confirmPassword);
                if (resultCode == 0) {
                    final BaseDialog dialog = LoadingDialogFactory.create(activity);
                    // Not cancelable, so the dialog stays until one of the callbacks dismisses it.
                    dialog.setCancelable(false);
                    dialog.show();

                    UploadCallback callback = new UploadCallback() {
                        @Override
                        public void onStart(int requestUrl, String spec) {

                        }

                        @Override
                        public void onSuccess(int requestId, String url, ResponseBase response) {
                            dialog.dismiss();

                            try {
                                // parseResponse below creates a StatusResponse, which is what this
                                // cast expects; a cast or other error is only logged.
                                StatusResponse statusResponse = (StatusResponse) response;
                                // The screen closes only for a response that is not failed,
                                // reports success and has a listener; otherwise the form stays
                                // filled in.
                                if (!statusResponse.isFailed() && statusResponse.isSuccess() && listener != null) {
                                    listener.onClose(SettingsPasswordFragment.this);
                                }
                            } catch (Exception e) {
                                Logger.exception(logTag, "onHttpSendSuccess - Exception=" + e.getMessage(), e);
                            }
                        }

                        @Override
                        public void onFailure(int requestId, int errorId, ErrorResponse response) {
                            dialog.dismiss();

                            try {
                                // Shows the server-supplied message; any exception here is logged
                                // instead of propagating.
                                DialogHelper.create(activity, 4278190080L, response.message, null).show();
                            } catch (Exception e) {
                                Logger.error(logTag, "onHttpSendSuccess - [requestUserPasswordChangePost] Exception=" + e);
                            }
                        }

                        @Override
                        public ResponseBase parseResponse(int requestId, String url, String result) {
                            // Every response body is parsed as a StatusResponse so onSuccess can
                            // cast it.
                            ResponseBase responseBase = ResponseBase.create(StatusResponse.class, result);
                            return responseBase;
                        }
                    };

                    // The confirmation is sent too, even though it has already been compared with
                    // the new password.
                    ServerApis.changePassword(activity, 0, oldPassword, newPassword, confirmPassword, callback);
                } else {
                    // Defaults to the empty-field message; the switch covers codes 1 to 5 from
                    // validatePasswords.
                    int messageId = R.string.error_password_empty;
                    switch (resultCode) {
                        case 1:
                            messageId = R.string.error_password_empty;
                            break;
                        case 2:
                            messageId = R.string.error_password_length;
                            break;
                        case 3:
                            messageId = R.string.error_password_characters;
                            break;
                        case 4:
                            messageId = R.string.error_password_space;
                            break;
                        case 5:
                            messageId = R.string.error_password_confirm;
                            break;
                    }
                    DialogHelper.create(activity, 4278190080L, messageId, null).show();
                }
            }
        }
    };

    @Override
    public boolean isLoadMoreEnabled() {
        return super.isLoadMoreEnabled();
    }

    @Override
    public boolean isAutoRefreshEnabled() {
        // Returns false once the fragment is not added; otherwise the result is whatever hiding
        // the keyboard reports.
        if (!isAdded()) return false;
        return InputUtils.hideKeyboardFromActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // Starts with the keyboard hidden and lets the window resize around it; the mode is set on
        // the whole host window.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_password_fragment, container, false);
        this.inflater = inflater;

        titleText = ViewFinder.findChildView(root, R.id.title_title_text);
        leftButton = ViewFinder.findChildView(root, R.id.title_left_button);
        rightButton = ViewFinder.findChildView(root, R.id.title_right_button);

        rightButton.setVisibility(View.INVISIBLE);
        leftButton.setOnClickListener(clickListener);
        leftButton.setBackgroundResource(R.drawable.btn_title_back_selector);

        titleText.setText(R.string.settings_password_title);

        oldPasswordEdit = ViewFinder.findChildView(root, R.id.edit_old_password);
        newPasswordEdit = ViewFinder.findChildView(root, R.id.edit_new_password);
        confirmPasswordEdit = ViewFinder.findChildView(root, R.id.edit_new_password_confirm);

        changeButton = ViewFinder.findChildView(root, R.id.change_password_button);
        // The same listener handles both the back and change buttons, told apart by view id.
        changeButton.setOnClickListener(clickListener);

        return root;
    }

    public static SettingsPasswordFragment newInstance() {
        SettingsPasswordFragment f = new SettingsPasswordFragment();
        return f;
    }

    // 0: valid, 1: empty, 2: length, 3: characters, 4: whitespace, 5: mismatch
    private int validatePasswords(String oldPassword, String newPassword, String confirmPassword) {
        // Empty fields are checked in the order old, new, confirm, and the first empty one
        // receives focus.
        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordEdit.requestFocus();
            return 1;
        }

        if (TextUtils.isEmpty(newPassword)) {
            newPasswordEdit.requestFocus();
            return 1;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            confirmPasswordEdit.requestFocus();
            return 1;
        }

        // Only the plain space character is rejected here; focus goes to the first field
        // containing one.
        if (oldPassword.indexOf(" ") != -1) {
            oldPasswordEdit.requestFocus();
            return 4;
        }

        if (newPassword.indexOf(" ") != -1) {
            newPasswordEdit.requestFocus();
            return 4;
        }

        if (confirmPassword.indexOf(" ") != -1) {
            confirmPasswordEdit.requestFocus();
            return 4;
        }

        // Length is checked on the new password alone and must be 9 to 30 inclusive; for example 8
        // characters returns 2 without moving focus.
        if (9 <= newPassword.length() && 30 >= newPassword.length()) {
            // A 10-letter password such as abcdefghij passes the length check but returns 3,
            // having no digit or symbol.
            if (!isPasswordValid(newPassword)) {
                return 3;
            }

            // Compared only after the new password is valid, so a mismatch with a too-short
            // password is reported as 2, not 5.
            if (!newPassword.equals(confirmPassword)) {
                return 5;
            }
        } else {
            return 2;
        }

        return 0;
    }

    private boolean isPasswordValid(String password) {
        // Lookaheads demand at least one ASCII letter, one of the listed symbols and one digit,
        // and Pattern.matches needs the whole string to fit .{9,30}. The hyphen at the end of the
        // class is a literal. For example abc12345! matches.
        String pattern = "^(?=.*[a-zA-Z])(?=.*[!@#$%^&*+=-])(?=.*[0-9]).{9,30}";
        return Pattern.matches(pattern, password);
    }

    public void setListener(PasswordFragmentListener listener) {
        // Replaces any earlier listener.
        this.listener = listener;
    }

    @Override
    public int getInvalidId() {
        return 17;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public interface PasswordFragmentListener {
        /**
         * Called from the back button and after a successful change.
         */
        void onClose(SettingsPasswordFragment fragment);
    }
}
