/*
 * Clickable span for a user tag, drawn like HashTagClickSpan in bold green without underline. A
 * tap logs the id and name and passes only the id to the listener set with setListener.
 */
package app.tags;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import debug.Logger;

public class UserTagClickSpan extends ClickableSpan
{
	private static final int linkColor = Color.parseColor("#539b48");
	
	private String userId = null;
	private String userName = null;
	private UserTagClickListener listener = null;
	
	public UserTagClickSpan(String userId, String userName)
	{
		this.userId = userId;
		this.userName = userName;
	}
	
	@Override
	public void onClick(final View view)
	{
		if (Logger.enabled)
			Logger.debug("TagLinkSpan", "onClick - mUserId=" + this.userId + ", mUserName=" + this.userName);
		
		// With no listener set, a tap only logs.
		if (this.listener != null)
		{
			// Unlike HashTagClickSpan, the view is not invalidated here, and userName serves only
			// the log line.
			this.listener.onUserClick(this.userId);
		}
	}
	
	@Override
	public void updateDrawState(TextPaint ds)
	{
		ds.setColor(linkColor);
		ds.setTypeface(Typeface.DEFAULT_BOLD);
		ds.setUnderlineText(false);
	}
	
	public void setListener(UserTagClickListener listener)
	{
		this.listener = listener;
	}
	
	public static interface UserTagClickListener
	{
		public void onUserClick(String userId);
	}

}
