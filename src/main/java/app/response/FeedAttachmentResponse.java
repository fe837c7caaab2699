/*
 * Parses an attachment response body into four public fields that callers read directly after
 * parse returns; missing string keys become empty strings, and a body that is not a JSON object
 * leaves the fields unset and marks the response failed.
 */
package app.response;

import org.json.JSONObject;

import debug.Logger;

public class FeedAttachmentResponse extends ResponseBase
{
	public String fileKey;
	public int fileSeq;
	public String thumbUrl;
	public String webUrl;

	//----------------------------------------------------------------------------------------------
	
	public FeedAttachmentResponse()
	{
	}
	
	//----------------------------------------------------------------------------------------------
	
	@Override
	public FeedAttachmentResponse parse(String body)
	{
		try
		{
			JSONObject jBody = new JSONObject(body);
			fileKey = jBody.optString("fileKey");
			// -1 is stored when fileSeq is absent or not numeric, so it stays distinct from a
			// server-sent 0.
			fileSeq = jBody.optInt("fileSeq", -1);
			thumbUrl = jBody.optString("thumbUrl");
			webUrl = jBody.optString("webUrl");
		}
		catch (Exception err)
		{
			Logger.error("ResponseFeedAttachment", "parse - Exception=" + err.getMessage(), err);
			markFailed(err);
		}
		return this;
	}

	//----------------------------------------------------------------------------------------------

}
