/*
 * Shows a block of text in a full-window dialog with one close button, above whichever activity is
 * currently on top. showLog posts the build and show to the UI thread, and does nothing when there
 * is no task or no top activity.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;

import debug.Logger;
import app.profile.ActivityLifecycleManager;

public class LogDialog {
    private BaseDialog dialog = null;

    private TextView messageText = null;
    private Button closeButton = null;

    private BaseDialog build(Context context, String log) {
        dialog = new BaseDialog.Builder(context, R.layout.dialog_logger).build();
        // Sets the window to fill the screen after construction, since BaseDialog applies no size
        // for the logger layout.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        messageText = (TextView) dialog.findViewById(R.id.log_message_txt);

        closeButton = (Button) dialog.findViewById(R.id.dialog_button1);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        messageText.setText(log);

        return dialog;
    }

    public static void showLog(final String log) {
        ActivityLifecycleManager manager = ActivityLifecycleManager.getInstance();
        if (manager.hasTasks()) {
            final Activity activity = manager.getTopActivity();
            if (null != activity) {
                TTTalkApplication.UiThreadPoster.post(new Runnable() {
                    public void run() {
                        try {
                            new LogDialog().build(activity, log).show();
                        } catch (Exception e) {
                            // If building or showing fails, for example on a finishing activity,
                            // the failure is logged as a warning and nothing is shown.
                            Logger.warn("MTHINK", "DialogLogger.show Exception=" + e.getMessage());
                        }
                    }
                });
            }
        }
    }
}
