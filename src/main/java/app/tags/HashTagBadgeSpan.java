/*
 * Badge span that draws the given hashtag string and reports type 0.
 */
package app.tags;

public class HashTagBadgeSpan extends TagReplacementSpan
{
	private final String hashTag;
	
	public HashTagBadgeSpan(String mHashTag)
	{
		super();
		this.hashTag = mHashTag;
	}
	
	@Override
	public String getText()
	{
		return this.hashTag;
	}
	
	@Override
	public int getType() {
		return 0;
	}
}
