/*
 * Parses an organization body into its member list from "list" and the organization itself from
 * "data", both left in public fields for the caller. Each member and the organization parse their
 * own JSON object. If "data" is missing, organization stays null.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import debug.Logger;

public class OrganizationResponse extends ResponseBase
{
	private static String TAG = "ResponseOrganization";

	//----------------------------------------------------------------------------------------------

	private TTTalkContent.ContentStore store;
	public TTTalkContent.Organization organization;
	public ArrayList<TTTalkContent.OrganizationMember> members;

	//----------------------------------------------------------------------------------------------

	public OrganizationResponse()
	{
		this.store = TTTalkContent.ContentStore.getInstance();
		this.members = new ArrayList<TTTalkContent.OrganizationMember>();
 	}

	//----------------------------------------------------------------------------------------------

	@Override
	public OrganizationResponse parse(String body)
	{
		try
		{
			JSONObject jBody = new JSONObject(body);

			// Members
			JSONArray jArray = jBody.optJSONArray("list");
			if (jArray != null)
			{
				for (int i = 0; i < jArray.length(); ++i)
				{
					JSONObject jData = jArray.getJSONObject(i);
					TTTalkContent.OrganizationMember member = new TTTalkContent.OrganizationMember();
					member.parse(jData);
					// Members are added in the server's order, one per array element, with no
					// duplicate check.
					members.add(member);
				}
			}
			
			// Organization
			TTTalkContent.Organization org = new TTTalkContent.Organization();
			JSONObject jOrg = jBody.optJSONObject("data");
			if (jOrg != null)
			{
				org.parse(jOrg);
				organization = org;
			}
		}
		catch (Exception err)
		{
			// The exception is only logged here; members read before it remain and organization
			// may still be null.
			Logger.error(TAG, "parse - Exception=" + err.getMessage(), err);
		}
		
		return this;
	}

	//----------------------------------------------------------------------------------------------

}
