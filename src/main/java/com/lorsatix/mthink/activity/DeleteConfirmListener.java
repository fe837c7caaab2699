package com.lorsatix.mthink.activity;

import android.content.DialogInterface;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.ServerApis;

/**
 * Confirm-dialog handler for deleting the checked notices. It keeps the comma-joined ids and the
 * owning fragment.
 */
class DeleteConfirmListener
        implements DialogHelper.DialogClickListener {

    final String selectedIds;
    final NoticeListFragment fragment;

    DeleteConfirmListener(NoticeListFragment fragment, String selectedIds) {
        this.fragment = fragment;
        this.selectedIds = selectedIds;
    }

    @Override
    public void onConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();

        // Only the positive button sends the delete. Any other button just closes the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final BaseDialog loadDialog = LoadingDialogFactory.create(fragment.mActivity);
            loadDialog.setCancelable(false);
            loadDialog.show();
            // Sends the comma-joined id list in a single request, with a loading dialog that
            // cannot be cancelled until the reply arrives.
            ServerApis.fetchNotice(fragment.mActivity, 0, selectedIds,
                    new DeleteHttpCallback(this, loadDialog));
        }
    }

}
