/*
 * Shows server error messages in a non-cancelable dialog that can open a link, and tracks the most
 * recent one in the static currentDialog. Both entry points drop a request while the tracked
 * dialog is still showing, and dismiss a stale one first. The dismiss listener resets
 * currentDialog so the next request can show. showLinkDialog builds on the given context at once
 * and forwards each click to the caller. showLinkDialogOnMain uses the top activity and builds on
 * the UI thread.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;

import app.profile.ActivityLifecycleManager;
import app.response.ErrorResponse;

public class PopupDialogs {
    /**
     * Shared by both entry points, and only reset to null by the dismiss listener they install.
     */
    private static BaseDialog currentDialog = null;

    public static void showLinkDialog(final Context context, final ErrorResponse response, final DialogHelper.DialogClickListener listener) {
        try {
            // Example: a second error that arrives while the first dialog is visible is ignored,
            // not queued. One that is no longer showing is dismissed and replaced.
            if (null != currentDialog) {
                if (currentDialog.isShowing()) {
                    return;
                }
                currentDialog.dismiss();
            }

            // one button without a link, two buttons with a link
            long flags = TextUtils.isEmpty(response.link) ? 0xFF000000L : 0xFF0000FFL;

            currentDialog = app.dialog.DialogHelper.create(context, flags, response.message, new app.dialog.DialogHelper.DialogClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        if (!TextUtils.isEmpty(response.link)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an
                            // activity. The link opens only on the positive button, and only when
                            // the response has one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setData(Uri.parse(response.link));
                            context.startActivity(intent);
                        }
                    }
                    // Called for every button, after any link has been opened, with the already
                    // dismissed dialog.
                    listener.onClick(dialog, which);
                }
            });
            currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    currentDialog = null;
                }
            });
            // Not cancelable, so the back key and outside touches do not close it; it waits for a
            // button.
            currentDialog.setCancelable(false);
            currentDialog.show();
        } catch (Exception e) { }
    }

    public static void showLinkDialogOnMain(final ErrorResponse response) {
        // This check runs on the calling thread before the post, so a request made while a dialog
        // is showing is dropped before anything is scheduled.
        if (null != currentDialog) {
            if (currentDialog.isShowing()) {
                return;
            }
            currentDialog.dismiss();
        }

        ActivityLifecycleManager manager = ActivityLifecycleManager.getInstance();
        if (manager.hasTasks()) {
            // Without a task or a top activity nothing is posted and the response is dropped.
            final Activity activity = manager.getTopActivity();
            if (null != activity) {
                TTTalkApplication.UiThreadPoster.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // one button without a link, two buttons with a link
                            long flags = TextUtils.isEmpty(response.link) ? 0xFF000000L : 0xFF0000FFL;

                            currentDialog = app.dialog.DialogHelper.create(activity, flags, response.message, new app.dialog.DialogHelper.DialogClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        if (!TextUtils.isEmpty(response.link)) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.setData(Uri.parse(response.link));
                                            activity.startActivity(intent);
                                        }
                                    }
                                    // Drops the finished screens from the manager instead of calling a
                                    // caller listener.
                                    ActivityLifecycleManager.getInstance().clearPending();
                                }
                            });
                            currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    currentDialog = null;
                                }
                            });
                            currentDialog.setCancelable(false);
                            currentDialog.show();
                        } catch (Exception e) { }
                    }
                });
            }
        }
    }
}
