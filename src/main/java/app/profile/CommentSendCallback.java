/*
 * Finishes the two-stage send of a comment that has an attachment. It first receives the
 * attachment upload result and copies the server's fileSeq into the draft's attachment, then posts
 * the comment itself through ServerApis.postComment with a nested callback. It shares the sender's
 * pendingComments map and listener list. Every path that ends the send removes commentId from
 * pendingComments, writes a draft state (0 on success, 3 when the server rejects the post, 2 on a
 * failed request) and notifies listeners while holding the listeners lock.
 */
package app.profile;

import android.content.Context;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.store.TTTalkContent;

import app.http.ProgressUploadCallback;
import app.http.ServerApis;
import app.http.UploadCallback;

import app.response.ErrorResponse;
import app.response.FeedAttachmentResponse;
import app.response.ResponseBase;

import android.content.ContentValues;

import app.response.FeedPostCommentResponse;

import debug.Logger;

class CommentSendCallback implements ProgressUploadCallback {
    final FeedCommentSender sender;
    final ServerApis.CommentDraft draft;
    final Context context;
    /**
     * Key under which sendComment stored the draft in sender.pendingComments; while that entry
     * exists, sendComment refuses to send the same comment again.
     */
    final int commentId;
    /**
     * Email captured when the callback was built; the second-stage post uses it, not the email
     * argument passed to each callback.
     */
    final String email;

    CommentSendCallback(FeedCommentSender sender, ServerApis.CommentDraft draft, Context context, int commentId, String email) {
        this.sender = sender;
        this.draft = draft;
        this.context = context;
        this.commentId = commentId;
        this.email = email;
    }

    @Override
    public void onStart(int reqCode, String email) {
        // do nothing!!!
    }

    @Override
    public void onProgress(int reqCode, String email, float progress) {
        // 첨부 유형이 1일 때만 진행률을 통지한다.
        if (draft.type != 1) {
            // Drafts of any other type send no progress events at all.
            return;
        }

        // Listeners are called on the UI thread. The list is locked during the loop, so
        // addListener and removeListener calls from other threads wait until it ends.
        TTTalkApplication.UiThreadPoster.post(new Runnable() {
            @Override
            public void run() {
                synchronized (sender.listeners) {
                    for (FeedCommentSender.CommentSendListener l : sender.listeners) {
                        // The cast truncates, so a progress of 42.9 is reported as 42.
                        l.onUploadProgress(draft, (int) progress);
                    }
                }
            }
        });
    }

    @Override
    public ResponseBase parseResponse(int reqCode, String email, String response) { // 내용중에 첨부파일 업로드 응답 정보가 있다.
        // Parsing as FeedAttachmentResponse is what lets onSuccess cast the response without
        // checking its type.
        return ResponseBase.create(FeedAttachmentResponse.class, response);
    }

    @Override
    public void onSuccess(int reqCode, String email, ResponseBase response) {
        // 첨부파일 정보 보정
        TTTalkContent.FeedAttachment file = draft.getAttachment();
        if (file != null) {
            FeedAttachmentResponse res = (FeedAttachmentResponse) response;
            // The server-assigned fileSeq is stored on the draft's attachment before the same
            // draft is handed to postComment.
            file.fileSeq = res.fileSeq;
        }

        if (Logger.fileLogging) {
            Logger.debug("FeedCommentSender", "sendCommentPost.onHttpSendSuccess - send FeedComment!!!, reqCode=" + reqCode);
        }
        // 2. FeedComment 전송
        ServerApis.postComment(context, commentId, this.email, draft, new UploadCallback() {
            @Override
            public ResponseBase parseResponse(int reqCode, String email, String content) {
                return new FeedPostCommentResponse(draft).parse(content);
            }

            @Override
            public void onStart(int reqCode, String email) {
                // do nothing!!!
            }

            @Override
            public void onSuccess(int reqCode, String email, ResponseBase response) {
                // pending Queue에서 삭제한다.
                sender.pendingComments.remove(Integer.valueOf(commentId));

                FeedPostCommentResponse cmt = (FeedPostCommentResponse) response;

                if (!cmt.isFailed()) { // 성공이면 성공상태값을 수정한다.
                    ContentValues data;

                    data = new ContentValues();
                    // State 0 marks the comment as sent. The server's comment id and timestamps
                    // overwrite the local values in the same update.
                    data.put("state", Integer.valueOf(0));
                    data.put("comment_id", cmt.getCmntId());
                    data.put("create_date", cmt.getRegDatetime());
                    data.put("update_date", cmt.getUpdDatetime());
                    draft.update(context, data);

                    // 전송완료를 통지한다.
                    synchronized (sender.listeners) {
                        for (FeedCommentSender.CommentSendListener l : sender.listeners) {
                            l.onCommentSent(draft);
                        }
                    }
                } else { // 성공이 아니면 실패상태로 관리한다.
                    // State 3 tells a post the server rejected apart from a failed request (state
                    // 2). The server sent no error object here, so listeners get
                    // ErrorResponse(11).
                    draft.updateState(context, 3);
                    // Communication Error 상태 표시
                    synchronized (sender.listeners) {
                        for (FeedCommentSender.CommentSendListener l : sender.listeners) {
                            l.onCommentSendFailed(draft, new ErrorResponse(11));
                        }
                    }
                }
            }

            @Override
            public void onFailure(int reqCode, int httpStatus, ErrorResponse errorResponse) {
                // pending Queue에서 삭제한다.
                sender.pendingComments.remove(Integer.valueOf(commentId));

                // 업로드 실패상태 처리
                draft.updateState(context, 2);
                // Communication Error 상태 표시
                synchronized (sender.listeners) {
                    for (FeedCommentSender.CommentSendListener l : sender.listeners) {
                        l.onCommentSendFailed(draft, errorResponse);
                    }
                }
            }
        });
    }

    @Override
    public void onFailure(int reqCode, int httpStatus, ErrorResponse errorResponse) {
        // pending Queue에서 삭제한다.
        sender.pendingComments.remove(Integer.valueOf(commentId));

        // draft 상태값을 수정한다.
        draft.updateState(context, 2);

        // Communication Error 상태 표시
        synchronized (sender.listeners) {
            for (FeedCommentSender.CommentSendListener l : sender.listeners) {
                l.onCommentSendFailed(draft, errorResponse);
            }
        }
    }
}
