/*
 * Clickable span for a hashtag, drawn bold in a fixed green with no underline. A tap logs, redraws
 * the view now and again 100 ms later, and then passes the tag string to the listener set with
 * setListener, if there is one.
 */
package app.tags;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lorsatix.mthink.TTTalkApplication;

import debug.Logger;

public class HashTagClickSpan extends ClickableSpan
{
	private static final int linkColor = Color.parseColor("#539b48");
	
	private String hashTag = null;
	private HashTagClickListener listener = null;
	
	public HashTagClickSpan(String hashTag)
	{
		this.hashTag = hashTag;
	}
	
	@Override
	public void onClick(final View view)
	{
		if (Logger.enabled)
			Logger.debug("TagLinkSpan", "onClick - mHashTag=" + this.hashTag);
		
		view.invalidate();
		// The delayed invalidate runs through TTTalkApplication.UiThreadPoster, and the anonymous
		// Runnable keeps a reference to the view until it fires.
		TTTalkApplication.UiThreadPoster.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.invalidate();
			}
		}, 100L);
		
		if (this.listener != null)
		{
			this.listener.onHashTagClick(this.hashTag);
		}
	}
	
	@Override
	public void updateDrawState(TextPaint ds)
	{
		ds.setColor(linkColor);
		ds.setTypeface(Typeface.DEFAULT_BOLD);
		ds.setUnderlineText(false);
	}
	
	public void setListener(HashTagClickListener listener)
	{
		this.listener = listener;
	}
	
	public static interface HashTagClickListener
	{
		public void onHashTagClick(String hashTag);
	}

}
