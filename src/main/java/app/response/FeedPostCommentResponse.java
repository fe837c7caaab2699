/*
 * Completes a comment object the caller already built and posted: parse writes the server-assigned
 * id and timestamps into that same object, so the caller's reference sees the result, and the
 * getters just read it back. An image attachment the comment already has is updated from the
 * body's "file" object; no attachment is created here.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONObject;

import debug.Logger;

public class FeedPostCommentResponse extends ResponseBase
{
	private static String TAG = "ResponseFeedPostComment";

	//----------------------------------------------------------------------------------------------

	private final TTTalkContent.FeedComment comment;

	//----------------------------------------------------------------------------------------------

	public FeedPostCommentResponse(TTTalkContent.FeedComment comment)
	{
		this.comment = comment;
	}

	//----------------------------------------------------------------------------------------------
	
	@Override
	public FeedPostCommentResponse parse(String body)
	{
		// {"files":[],"regDatetime":1541578055,"gpsInfo":null,"feedCmntId":"AD9B0CBB3DFB350E4BD276BCB3C0E44D8","updDatetime":1541578055}
		try
		{
			JSONObject jBody = new JSONObject(body);
			// Assigned before the attachment block because attach.ownerId copies this id below.
			comment.commentId = jBody.optString("feedCmntId");
			
			comment.regDatetime = jBody.optLong("regDatetime");
			comment.updDatetime = jBody.optLong("updDatetime");

			JSONObject jfile = jBody.optJSONObject("file");
			if (jfile != null)
			{
				// Null when the comment has no image attachment, in which case the file details in
				// the body are dropped.
				TTTalkContent.FeedAttachImage attach = getImageAttach();
				if (attach != null)
				{
					attach.ownerId = comment.commentId;
					attach.fileId = jfile.optString("fileId");
					attach.fileName = jfile.optString("fileName", "Unknown.dat");   // 첨부파일명
					attach.fileSize = jfile.optLong("fileSize", 0);   // 첨부파일크기
					attach.webUrl = jfile.optString("webUrl");   // 이미지URL (원본)
					attach.thumbUrl = jfile.optString("thumbUrl");  // 이미지URL (썸네일)
				}
			}
		}
		catch (Exception err)
		{
			Logger.error(TAG, "parse - Exception=" + err.getMessage(), err);
			// Fields set before the failure stay on the comment; markFailed only flags the
			// response.
			markFailed(err);
		}
		
		return this;
	}

	//----------------------------------------------------------------------------------------------

	private TTTalkContent.FeedAttachImage getImageAttach()
	{
		return comment.getImageAttach();
	}

	//----------------------------------------------------------------------------------------------

	public String getCmntId()
	{
		return comment.commentId;
	}

	public long getRegDatetime()
	{
		return comment.regDatetime;
	}

	public long getUpdDatetime()
	{
		return comment.updDatetime;
	}

	//----------------------------------------------------------------------------------------------

}
