/*
 * Merges the server's reply to a comment update into the FeedComment passed to the constructor. It
 * first checks that the reply belongs to that comment, then copies the timestamps and either
 * updates the first attached image or adds a new one. parse only changes the in-memory comment. A
 * later call to apply saves the comment's changes through the comment itself, so parse must come
 * first.
 */
package app.response;

import android.content.Context;
import android.text.TextUtils;

import debug.Logger;

import com.lorsatix.mthink.store.TTTalkContent.FeedAttachImage;
import com.lorsatix.mthink.store.TTTalkContent.FeedComment;

import org.json.JSONObject;

public class FeedCommentUpdateResponse extends ResponseBase {
    private static String TAG = "ResponseFeedUpdateComment";
    public final FeedComment comment;

    public FeedCommentUpdateResponse(FeedComment c) {
        this.comment = c;
    }

    @Override
    public FeedCommentUpdateResponse parse(String s) {
        try {
            JSONObject obj = new JSONObject(s);
            final String feedCmntId = obj.optString("feedCmntId");
            // When the key is missing, optString returns an empty string rather than null, so a
            // reply without an id normally fails this match.
            if (feedCmntId == null || !feedCmntId.equals(comment.commentId)) {
                // the response belongs to another comment
                markFailed(new Exception("feedCommentId is not match !!!"));
                return this;
            }
            // optLong yields 0 when a timestamp is absent, so these overwrite earlier values even
            // on a partial reply.
            comment.regDatetime = obj.optLong("regDatetime");
            comment.updDatetime = obj.optLong("updDatetime");
            JSONObject f = obj.optJSONObject("file");
            if (f != null) {
                // Only the comment's first image is updated; its width and height keep their
                // current values.
                FeedAttachImage image = findImage();
                if (image != null) {
                    image.ownerId = comment.commentId;
                    image.fileId = f.optString("fileId");
                    image.fileName = f.optString("fileName", "Unknown.dat");
                    image.fileSize = f.optLong("fileSize", 0);
                    image.thumbUrl = f.optString("thumbUrl");
                    image.webUrl = f.optString("webUrl");
                } else {
                    image = new FeedAttachImage();
                    image.ownerId = comment.commentId;
                    image.fileId = f.optString("fileId");
                    image.fileName = f.optString("fileName", "Unknown.dat");
                    image.fileSize = f.optLong("fileSize", 0);
                    image.width = f.optInt("width", 0);
                    image.height = f.optInt("height", 0);
                    image.webUrl = f.optString("webUrl");
                    image.thumbUrl = f.optString("thumbUrl");
                    // A new image is attached only when it has an id, both URLs and nonzero width
                    // and height; otherwise the parsed file is dropped without marking failure.
                    if (!TextUtils.isEmpty(image.fileId) && !TextUtils.isEmpty(image.webUrl) && !TextUtils.isEmpty(image.thumbUrl) && (image.width != 0) && (image.height != 0)) {
                        // add to attach files
                        comment.addImage(image);
                    }
                }
            }

        } catch(Exception ex) {
            Logger.error(TAG, "parse - Exception=" + ex.getMessage(), ex);
            markFailed(ex);
        }
        return this;
    }


    /**
     * Delegates to the comment, so the image found is simply its first one, not one matched by
     * file id.
     */
    private FeedAttachImage findImage() {
        return comment.firstImage();
    }
    public void apply(Context context) {
        comment.saveComment(context, comment.commentChanges());
    }
}
