/*
 * Badge span that draws the user name, keeps the user id for getUserId, and reports type 1.
 */
package app.tags;

public class UserTagBadgeSpan extends TagReplacementSpan
{
	private final String userId;
	private final String userName;
	
	public UserTagBadgeSpan(String mUserId, String mUserName)
	{
		super();
		this.userId = mUserId;
		this.userName = mUserName;
	}
	
	@Override
	public String getText()
	{
		return this.userName;
	}
	
	public String getUserId()
	{
		return this.userId;
	}
	
	@Override
	public int getType() {
		return 1;
	}
}
