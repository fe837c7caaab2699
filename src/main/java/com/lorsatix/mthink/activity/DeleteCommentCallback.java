/*
 * Handles the server reply to a comment-delete request sent after the user confirmed deletion.
 * Both outcomes first dismiss the dialog passed in. A failure shows the server's error message. A
 * successful status removes the comment from local storage and from the adapter, refreshes the
 * list, updates the shown count and reports the new count through the chat connection. The
 * fragment and the comment are reached through the chain of confirm, menu and long-click
 * listeners.
 */
package com.lorsatix.mthink.activity;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.http.UploadCallback;
import debug.Logger;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.StatusResponse;

class DeleteCommentCallback implements UploadCallback {
    final DeleteConfirmListener confirmListener;
    final BaseDialog dialog;

    @Override
    public void onStart(int requestCode, String url) {
    }

    @Override
    public void onFailure(int requestCode,int code, ErrorResponse errorResponse) {
        dialog.dismiss();
        try{
            // Any exception while building or showing the error dialog is logged instead of
            // propagating out of the callback.
            DialogHelper.create(this.confirmListener.menuListener.longClickListener.fragment.activity, 4278190080L, errorResponse.message, null).show();
        }catch(Exception e){
            Logger.error("FeedDetailFragment","onHttpSendSuccess - [requestFeedCommentDelete] Exception="+e);
        }
    }

    DeleteCommentCallback(DeleteConfirmListener confirmListener, BaseDialog dialog) {
        this.confirmListener = confirmListener;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(int requestCode,String url, ResponseBase responseBase) {
        this.dialog.dismiss();
        // The cast relies on parseResponse building a StatusResponse; a reply whose status is
        // failed changes nothing beyond dismissing the dialog.
        StatusResponse response = (StatusResponse)responseBase;
        if (!response.isFailed()) {
            FeedDetailFragment fragment = this.confirmListener.menuListener.longClickListener.fragment;
            this.confirmListener.menuListener.comment.delete(fragment.activity);
            fragment.commentAdapter.removeItem(this.confirmListener.menuListener.comment);
            fragment.commentAdapter.notifyDataSetChanged();
            int count = fragment.comments.size();
            fragment.updateCommentCount(count);
            fragment.chatConnection.notifyCommentCount(2, fragment.groupId, fragment.feed.localId, count);
        }

    }

    @Override
    public ResponseBase parseResponse(int requestCode,String method, String entity) {
        return ResponseBase.create(StatusResponse.class, entity);
    }
}
