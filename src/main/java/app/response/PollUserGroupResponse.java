/*
 * Collects the userGrpId of each element of "list" into a string list, in server order, and
 * returns it from getUserGroupIds. An element without userGrpId adds an empty string rather than
 * being skipped.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import debug.Logger;

public class PollUserGroupResponse extends AbstractPollResponse
{
	private ArrayList<String> userGroupIds;

	//----------------------------------------------------------------------------------------------

	public PollUserGroupResponse()
	{
		this.userGroupIds = new ArrayList<String>();
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public PollUserGroupResponse parse(String body)
	{
		try
		{
			JSONObject jBody = new JSONObject(body);
			JSONArray jUserGroups = jBody.optJSONArray("list");

			TTTalkContent.ContentStore store = TTTalkContent.ContentStore.getInstance();
			for (int i = 0; i < jUserGroups.length(); ++i)
			{
				JSONObject jPollUserGrp = jUserGroups.getJSONObject(i);
				// Repeated ids are kept as sent.
				userGroupIds.add(jPollUserGrp.optString("userGrpId"));
			}

		}
		catch (Exception err)
		{
			// On failure the ids read so far remain in the list.
			Logger.error("ResponsePollDetail", "parse - Exception=" + err.getMessage(), err);
			markFailed(err);
		}
		return this;
	}

	public ArrayList<String> getUserGroupIds()
	{
		return this.userGroupIds;
	}

}
