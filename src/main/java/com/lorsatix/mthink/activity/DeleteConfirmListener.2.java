package com.lorsatix.mthink.activity;

import android.content.DialogInterface;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.ServerApis;

/**
 * Handles the answer to the delete confirmation for one comment, reached through its menu
 * listener.
 */
class DeleteConfirmListener implements DialogHelper.DialogClickListener {
    final CommentMenuListener menuListener;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 is the positive button
        if (which == -1) {
            BaseDialog loadingDialog = LoadingDialogFactory.create(this.menuListener.longClickListener.fragment.activity);
            // Not cancelable, so the only way it goes away is the request callback dismissing it.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            ServerApis.deleteComment(this.menuListener.longClickListener.fragment.activity, 0, this.menuListener.longClickListener.fragment.userId, this.menuListener.comment.id, new DeleteCommentCallback(this, loadingDialog));
        }

        // The confirm dialog is dismissed on every button, not just the positive one.
        dialog.dismiss();
    }

    DeleteConfirmListener(CommentMenuListener menuListener) {
        this.menuListener = menuListener;
    }
}
