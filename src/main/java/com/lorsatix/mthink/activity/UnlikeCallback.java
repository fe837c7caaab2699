/*
 * Receives the server result of an unlike request started by FeedLikeClickListener, which has
 * already shown the row as unliked. A failed or unsuccessful result puts the row back to liked and
 * shows an error dialog; a successful one stores the unliked state on the feed and tells the chat
 * connection.
 */
package com.lorsatix.mthink.activity;

import app.dialog.DialogHelper;
import app.http.UploadCallback;
import debug.Logger;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.StatusResponse;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent.FeedItem;

class UnlikeCallback implements UploadCallback {
    final FeedLikeClickListener likeListener;

    UnlikeCallback(FeedLikeClickListener likeListener) {
        this.likeListener = likeListener;
    }

    @Override // app.http.UploadCallback
    public void onStart(int requestTag, String id) {
    }

    @Override // app.http.UploadCallback
    public ResponseBase parseResponse(int requestTag, String id, String jsonString) {
        // The body is parsed as a StatusResponse, which onSuccess casts back.
        return ResponseBase.create(StatusResponse.class, jsonString);
    }

    @Override // app.http.UploadCallback
    public void onSuccess(int requestTag, String id, ResponseBase response) {
        try {
            StatusResponse status = (StatusResponse) response;
            // A response counts as an error if it reports failure or does not report success.
            if (status.isFailed() || !status.isSuccess()) {
                this.likeListener.holder.showLikedState(this.likeListener.adapter.fragment.activity.getResources());
                DialogHelper.create(this.likeListener.adapter.fragment.activity, 4278190080L, R.string.error_network_invalid_reponse, null).show();
                return;
            }
            FeedItem feed = this.likeListener.feed;
            // The feed's state is stored with its room id before the chat connection is notified
            // with the same id.
            feed.setLikedState(this.likeListener.adapter.fragment.activity, false, feed.roomId);
            this.likeListener.adapter.fragment.chatConnection.notifyFeedLike(feed.feedId, false, feed.roomId);
        } catch (Exception ex) {
            Logger.error("FeedListFragment", "onHttpSendSuccess - [requestFeedUnlike] Exception=" + ex.getMessage(), ex);
        }
    }

    @Override // app.http.UploadCallback
    public void onFailure(int requestTag, int errorCode, ErrorResponse error) {
        try {
            // The row is reverted before the dialog is built, so it returns to liked even if
            // showing the dialog throws; the dialog shows the message from the error response.
            this.likeListener.holder.showLikedState(this.likeListener.adapter.fragment.activity.getResources());
            DialogHelper.create(this.likeListener.adapter.fragment.activity, 4278190080L, error.message, null).show();
        } catch (Exception ex) {
            Logger.error("FeedListFragment", "onHttpSendSuccess - [requestFeedUnlike] Exception=" + ex.getMessage(), ex);
        }
    }
}
