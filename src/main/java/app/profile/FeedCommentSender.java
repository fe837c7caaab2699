package app.profile;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.http.ServerApis;
import app.http.UploadCallback;

import app.response.ErrorResponse;
import app.response.FeedPostCommentResponse;
import app.response.ResponseBase;

import app.settings.AppConfig;

import debug.Logger;

/**
 * 피드 댓글 등록 컨트롤러 (전송제어, UI 갱신 통지)
 */
public class FeedCommentSender {
    private static FeedCommentSender sharedInstance;
    /**
     * Keyed by the draft id cast to int. An entry lives from sendComment until a terminal success
     * or failure callback removes it. While it exists, another send of the same draft is refused.
     */
    ConcurrentHashMap<Integer, ServerApis.CommentDraft> pendingComments = new ConcurrentHashMap<>();
    /**
     * Guarded by locking the list itself. Listener callbacks run while that lock is held, so a
     * listener that adds or removes listeners from inside a callback changes the list during
     * iteration and gets a ConcurrentModificationException.
     */
    ArrayList<CommentSendListener> listeners = new ArrayList<>();
    
    public static FeedCommentSender getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new FeedCommentSender();
        }
        return sharedInstance;
    }
    
    /**
     * Add Listener
     * 
     * @param listener
     */
    public void addListener(CommentSendListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
    
    /**
     * Remove Listener
     * 
     * @param listener
     */
    public void removeListener(CommentSendListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
    
    /**
     *
     * 전송
     *
     * 1. 첨부파일이 있을경우 첨부파일부터 전송한다.
     * 1-1. 파일전송시 진행률은 Listener에 통지한다.
     * 2. 첨부파일 전송 성공시 comment를 전송한다.
     * 3. 전송 결과를 Listener에 통지한다.
     *
     * @param context
     * @param draft
     */
    public void sendComment(final Context context, final ServerApis.CommentDraft draft) {
        String email;
        final int commentId;
        
        // The draft must already be stored, because its id is the pending key and its row is
        // updated when the send ends.
        if (!draft.isSaved()) { // DB save가 안된 것임
            throw new UnsupportedOperationException("This Comment isn't saved !!!");
        }
        // Narrowing to int keeps only the low 32 bits, so ids 5 and 4294967301 share one key.
        // getComment applies the same cast so its lookups match.
        commentId = (int) draft.id;
        
        // A repeated send only logs and returns, and no listener is notified.
        if (pendingComments.containsKey(commentId)) {
            Logger.warn("FeedCommentSender", "sendFeedPost - Already trying to send this comment !!!, commentId=" + commentId);
            return;
        }
        
        // 전송 대상으로 관리한다.
        pendingComments.put(commentId, draft);
        // 전송 시작을 통지한다. - 등록이 대기되었다는 것을 표시한다.(UI반영)
        synchronized (listeners) {
            for (CommentSendListener l : listeners) {
                l.onCommentQueued(draft);
            }
        }

        email = AppConfig.DeviceInfo.getEmail();
        // 첨부파일이 포함된 경우 전송한다. (2단계 전송)
        if (draft.hasAttachment()) {
            // Two-step path. CommentSendCallback posts the comment only after the attachment
            // upload succeeds, and it owns removing the pending entry.
            draft.uploadImage(context, email, new CommentSendCallback(this, draft, context, commentId, email));
        } else { // 첨부 파일이 없으면 1단계로 마무리되므로 바로 전달한다.
            ServerApis.postComment(context, commentId, email, draft, new UploadCallback() {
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
                    pendingComments.remove(Integer.valueOf(commentId));
                    
                    // Removed before any listener runs, so a listener may resend the draft from
                    // its failure callback without being refused as a duplicate. The cast relies
                    // on parseResponse above returning a FeedPostCommentResponse.
                    FeedPostCommentResponse cmt = (FeedPostCommentResponse) response;
                    
                    if (!cmt.isFailed()) { // 성공이면 성공상태값을 수정한다.
                        ContentValues data;
                        
                        data = new ContentValues();
                        data.put("state", Integer.valueOf(0));
                        data.put("comment_id", cmt.getCmntId());
                        data.put("create_date", cmt.getRegDatetime());
                        data.put("update_date", cmt.getUpdDatetime());
                        draft.update(context, data);
                        
                        // 전송완료를 통지한다.
                        synchronized (listeners) {
                            for (CommentSendListener l : listeners) {
                                l.onCommentSent(draft);
                            }
                        }
                    } else { // 성공이 아니면 실패상태로 관리한다.
                        // State 3 is written when the request completed but the parsed response
                        // reports failure, and state 2 when the request itself failed. The stored
                        // draft therefore records which of the two happened.
                        draft.updateState(context, 3);
                        // Communication Error 상태 표시
                        synchronized (listeners) {
                            for (CommentSendListener l : listeners) {
                                // No error response exists on this path, so each listener gets its
                                // own new ErrorResponse(11).
                                l.onCommentSendFailed(draft, new ErrorResponse(11));
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int reqCode, int httpStatus, ErrorResponse errorResponse) {
                    // pending Queue에서 삭제한다.
                    pendingComments.remove(Integer.valueOf(commentId));
                    
                    // 업로드 실패상태 처리
                    draft.updateState(context, 2);
                    // Communication Error 상태 표시
                    synchronized (listeners) {
                        for (CommentSendListener l : listeners) {
                            l.onCommentSendFailed(draft, errorResponse);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * 전송중인 Comment를 반환한다.
     * 
     * @param commentId
     * @return
     */
    public ServerApis.CommentDraft getComment(long commentId) {
        return pendingComments.get((int) commentId);
    }
    
    /**
     * Callbacks run on whatever thread delivers the network result. onUploadProgress is the
     * exception: it arrives through TaskExecutor.
     */
    public interface CommentSendListener {
        /**
         * 등록 대기중...
         * 
         * @param cmntDraft
         */
        void onCommentQueued(ServerApis.CommentDraft cmntDraft);
        
        /**
         * 등록 완료(성공)
         * 
         * @param cmntDraft
         */
        void onCommentSent(ServerApis.CommentDraft cmntDraft);
        
        /**
         * 등록 실패
         * 
         * @param cmntDraft
         */
        void onCommentSendFailed(ServerApis.CommentDraft cmntDraft, ErrorResponse error);
        
        /**
         * 첨부파일 전송 진행률 표시
         * 
         * @param draft
         * @param progress
         */
        void onUploadProgress(ServerApis.CommentDraft draft, int progress);
    }
}
