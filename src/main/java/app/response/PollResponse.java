/*
 * Parses a poll list body into Poll objects plus the count the server sends as noJoinCount. Each
 * poll gets its header fields, the owner's signature and avatar from the shared ContentStore when
 * the owner is known, and is normalized before being stored. Unlike the detail parse, no poll
 * items are read here.
 */
package app.response;

import android.text.TextUtils;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import debug.Logger;

public class PollResponse extends AbstractPollResponse
{
	private static String TAG = "ResponsePoll";

	//----------------------------------------------------------------------------------------------

	private TTTalkContent.ContentStore store;
	private ArrayList<TTTalkContent.Poll> polls;
	private int noJoinCount;

	//----------------------------------------------------------------------------------------------

	public PollResponse()
	{
		this.store = TTTalkContent.ContentStore.getInstance();
		this.polls = new ArrayList<TTTalkContent.Poll>();
		noJoinCount = 0;
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public PollResponse parse(String body)
	{
		try
		{
			JSONObject jBody = new JSONObject(body);
			// Defaults to 0 when absent; it is the server's figure and is not recomputed from the
			// parsed polls' joined flags.
			noJoinCount = jBody.optInt("noJoinCount", 0);
			JSONArray jPolls = jBody.optJSONArray("list");
			if (jPolls != null)
			{
				for (int i = 0; i < jPolls.length(); ++i)
				{
					JSONObject jPoll = jPolls.getJSONObject(i);
					TTTalkContent.Poll poll = new TTTalkContent.Poll();
					poll.pollId = jPoll.optString("pollId");
					poll.userId = jPoll.optString("userId");
					poll.title = jPoll.optString("pollTitle");
					poll.content = jPoll.optString("pollContent");
					poll.startDatetime = jPoll.optLong("startDatetime", 0);
					poll.endDatetime = jPoll.optLong("endDatetime", 0);
					poll.electorCount = jPoll.optInt("pollElecCnt",0);
					poll.joinCount = jPoll.optInt("pollJoinCnt",0);
					poll.joined = jPoll.optInt("pollJoinYn",0) == 1;
					// Missing pollShareYn defaults to 1, so sharing stays enabled unless the
					// server sends 0.
					poll.shareDisabled = jPoll.optInt("pollShareYn",1) == 0;
					poll.status = pollStatus(jPoll.optString("pollStatus"), jPoll.optString("pollProgress"));
					// An empty owner id skips the store lookup, and an unknown owner leaves
					// signature and avatar at their defaults.
					if (!TextUtils.isEmpty(poll.userId))
					{
						TTTalkContent.UserInfo userInfo = store.getUserInfo(poll.userId);
						if (userInfo != null)
						{
							poll.signature = userInfo.signature;        // Signature
							poll.avatarUrl = userInfo.avatarUrl;        // AvatarUrl
						}
					}
					// normalize runs after every field, including signature and avatar, has been
					// set.
					poll.normalize();
					polls.add(poll);
				}
			}
		}
		catch (Exception err)
		{
			Logger.error(TAG, "parse - Exception=" + err.getMessage(), err);
			markFailed(err);
		}
		return this;
	}

	//----------------------------------------------------------------------------------------------

	public int getPollCount()
	{
		// Counts only polls added to the list; a failure midway leaves the earlier ones counted.
		return polls.size();
	}

	public int getNoJoinCount(){return noJoinCount;}

	public ArrayList<TTTalkContent.Poll> getPolls()
	{
		return this.polls;
	}

	//----------------------------------------------------------------------------------------------

}
