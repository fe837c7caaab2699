/*
 * Confirmation-dialog listener with two modes, chosen by which constructor built it. In notice
 * mode it sends the selected ids through ServerApis.fetchNotice and hands the reply to
 * DeleteHttpCallback. In comment mode (menuListener set) it calls ServerApis.deleteComment with
 * DeleteCommentCallback. Either way a non-cancelable loading dialog is shown first and passed to
 * the callback.
 */
package com.lorsatix.mthink.activity;

import android.content.DialogInterface;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.ServerApis;

class DeleteConfirmListener
        implements DialogHelper.DialogClickListener {

    /**
     * Comma-joined notice ids; set only in notice mode and read back by DeleteHttpCallback.
     */
    final String selectedIds;
    final NoticeListFragment fragment;
    /**
     * Non-null only in comment mode, and onClick uses that to pick the branch.
     */
    final CommentMenuListener menuListener;

    DeleteConfirmListener(NoticeListFragment fragment, String selectedIds) {
        this.fragment = fragment;
        this.selectedIds = selectedIds;
        this.menuListener = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (menuListener != null) {
            onCommentClick(dialog, which);
            return;
        }
        // Notice mode dismisses the prompt before sending; comment mode dismisses it after.
        dialog.dismiss();

        if (which == DialogInterface.BUTTON_POSITIVE) {
            final BaseDialog loadDialog = LoadingDialogFactory.create(fragment.mActivity);
            loadDialog.setCancelable(false);
            loadDialog.show();
            ServerApis.fetchNotice(fragment.mActivity, 0, selectedIds,
                    new DeleteHttpCallback(this, loadDialog));
        }
    }

    private void onCommentClick(DialogInterface dialog, int which) {
        // -1 is the positive button
        if (which == -1) {
            BaseDialog loadingDialog = LoadingDialogFactory.create(this.menuListener.longClickListener.fragment.activity);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            ServerApis.deleteComment(this.menuListener.longClickListener.fragment.activity, 0, this.menuListener.longClickListener.fragment.currentUserId, this.menuListener.comment.commentId, new DeleteCommentCallback(this, loadingDialog));
        }

        dialog.dismiss();
    }

    DeleteConfirmListener(CommentMenuListener menuListener) {
        this.menuListener = menuListener;
        this.fragment = null;
        this.selectedIds = null;
    }

}
