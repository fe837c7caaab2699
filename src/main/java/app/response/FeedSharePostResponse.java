/*
 * Writes the server-assigned feed id and timestamps from a share result into the FeedItem the
 * caller passed in, then exposes them through getters that read from that same object. Keys
 * missing from the body give an empty id and zero times, while a body that is not a JSON object
 * leaves the feed unchanged and marks the response failed.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONObject;

import debug.Logger;

public class FeedSharePostResponse extends ResponseBase
{
	private static String TAG = "ResponseFeedSharePost";

	//----------------------------------------------------------------------------------------------

	private final TTTalkContent.FeedItem feed;

	//----------------------------------------------------------------------------------------------

	public FeedSharePostResponse(TTTalkContent.FeedItem feed)
	{
		this.feed = feed;
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public FeedSharePostResponse parse(String body)
	{
		try
		{
			JSONObject jBody = new JSONObject(body);
			feed.feedId = jBody.optString("feedId");
			
			feed.regDatetime = jBody.optLong("regDatetime");
			feed.updDatetime = jBody.optLong("updDatetime");
		}
		catch (Exception err)
		{
			Logger.error(TAG, "parse - Exception=" + err.getMessage(), err);
			markFailed(err);
		}
		
		return this;
	}

	//----------------------------------------------------------------------------------------------

	public long getRegDatetime()
	{
		return feed.regDatetime;
	}

	public long getUpdDatetime()
	{
		return feed.updDatetime;
	}

	public String getFeedId()
	{
		return feed.feedId;
	}

	//----------------------------------------------------------------------------------------------

}
