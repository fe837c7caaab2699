/*
 * Handles the reply to the selected-notice request started by DeleteConfirmListener, taking the
 * fragment and ids from that listener. Every outcome first dismisses the loading dialog. A
 * successful status removes the notices from the list and refreshes the badge. A failed status
 * shows a generic server error, and a transport failure shows the error's message.
 */
package com.lorsatix.mthink.activity;

import android.app.Dialog;

import com.lorsatix.mthink.hywu.R;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.http.UploadCallback;
import debug.Logger;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.StatusResponse;

class DeleteHttpCallback
        implements UploadCallback {

    final DeleteConfirmListener parent;
    final BaseDialog dialog;

    DeleteHttpCallback(DeleteConfirmListener parent, BaseDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public void onFailure(int code, int status, ErrorResponse error) {
        dialog.dismiss();
        try {
            Dialog alert = DialogHelper.create(
                    parent.fragment.mActivity,
                    4278190080L,
                    error.message, null);
            alert.show();
        } catch (Exception e) {
            // Any exception from building or showing the alert is only logged, so it cannot escape
            // the callback.
            Logger.e("NoticeListFragment",
                    "onHttpSendFailure - Exception=" + e.getMessage(), e);
        }
    }

    @Override
    public void onStart(int code, String tag) {
    }

    @Override
    public void onSuccess(int code, String tag, ResponseBase response) {
        dialog.dismiss();

        if (!response.isFailed()) {
            parent.fragment.removeSelectedNotices(parent.selectedIds);
            parent.fragment.mMessageManager.updateBadge();
        } else {
            DialogHelper.create(
                    parent.fragment.mActivity,
                    4278190080L,
                    R.string.error_network_server_runtime,
                    null).show();
        }

    }

    @Override
    public ResponseBase parseResponse(int code, String tag, String result) {
        // The body is parsed as a StatusResponse, which onSuccess checks only through isFailed.
        return ResponseBase.create(StatusResponse.class, result);
    }
}
