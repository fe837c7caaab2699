/*
 * Parses a feed detail body into three lists: comments, ids of users who read the feed, and ids of
 * users who sympathized with it. Each comment goes through parseComment, which takes display name
 * and avatar from the shared ContentStore and keeps an image attachment only when it is complete.
 * Comment ids are also gathered into a set so callers can test membership without scanning the
 * list. The getters return the live collections; hasMore is not touched by parse and stays false
 * unless a caller sets it.
 */
package app.response;

import android.text.TextUtils;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import app.tags.TagParser;
import debug.Logger;

public class FeedResponse extends ResponseBase
{
	private static String TAG = "ResponseFeed";

	//----------------------------------------------------------------------------------------------

	private TTTalkContent.ContentStore store;
	private TagParser tagParser;
	/**
	 * Gets an entry only for comments that parsed, in the same step as commentIds.
	 */
	private ArrayList<TTTalkContent.FeedComment> comments;
	/**
	 * A repeated feedCmntId adds a second list entry but only one set entry, so the sizes can
	 * differ.
	 */
	private HashSet<String> commentIds;

	private ArrayList<String> readUserIds;
	private ArrayList<String> sympathyUserIds;

	public boolean hasMore;

	//----------------------------------------------------------------------------------------------

	public FeedResponse()
	{
		this.store = TTTalkContent.ContentStore.getInstance();
		this.tagParser = new TagParser();
		this.comments = new ArrayList<TTTalkContent.FeedComment>();
		this.commentIds = new HashSet<String>();

		this.readUserIds = new ArrayList<String>();
		this.sympathyUserIds = new ArrayList<String>();
		this.hasMore = false;
	}

	//----------------------------------------------------------------------------------------------

	public TTTalkContent.FeedComment parseComment(JSONObject jComment)
	{
		try
		{
			TTTalkContent.FeedComment comment = new TTTalkContent.FeedComment();

			comment.commentId = jComment.optString("feedCmntId");
			
			comment.feedId = jComment.optString("feedId");
			comment.content = jComment.optString("commentContent");
			comment.userId = jComment.optString("regUserId");
			comment.regDatetime = jComment.optLong("regDatetime");
			comment.updDatetime = jComment.optLong("updDatetime");

			comment.regUserName = jComment.optString("regUserName");  // Will be used only if the userInfo is not found from the address-book, based upon the comment's user (regUserId)

			comment.parseContent(comment.content);
			
			// avatarUrl is only set when the store knows the user; otherwise it keeps
			// FeedComment's default.
			TTTalkContent.UserInfo userInfo = store.getUserInfo(comment.userId);
			if (userInfo != null)
			{
				comment.displayName = userInfo.signature;
				comment.avatarUrl = userInfo.avatarUrl;
			}
			else
			{
				comment.displayName = comment.regUserName;  // Use the user-name information in the comment (retrieved from the API server)
			}

			// ------------------------------------------------------------------
			// Parse Details of Attached Image
			// ------------------------------------------------------------------
			JSONObject jFile = jComment.optJSONObject("file"); //[{"thumbUrl": "","fileId": "b7096c7f2361da5c212c67ebb6cd77cf.jpg","webUrl": "","fileName": "2205262058250.jpg","fileSize": 207026}]
			if (jFile != null)
			{
				TTTalkContent.FeedAttachImage attachment = new TTTalkContent.FeedAttachImage();
				attachment.ownerId = comment.commentId;
				attachment.fileId = jFile.optString("fileId");
				attachment.fileName = jFile.optString("fileName", "Unknown.dat");
				attachment.fileSize = jFile.optLong("fileSize", 0);
				//
				attachment.width = jFile.optInt("width", 0);
				attachment.height = jFile.optInt("height", 0);
				//
				attachment.webUrl = jFile.optString("webUrl");
				attachment.thumbUrl = jFile.optString("thumbUrl");
				// All five checks must pass or the attachment is discarded, e.g. a file with width
				// 640 but no height in the body gets height 0 and the comment is left without an
				// image.
				if (!TextUtils.isEmpty(attachment.fileId) && !TextUtils.isEmpty(attachment.webUrl) && !TextUtils.isEmpty(attachment.thumbUrl) && attachment.width != 0 && attachment.height != 0)
				{
					comment.setImageAttach(attachment);
				}
			}
			
			return comment;
		}
		catch (Exception err)
		{
			Logger.error(TAG, "parse - Exception=" + err.getMessage(), err);
			markFailed(err);
		}
		return null;
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public FeedResponse parse(String body)
	{
		try
		{
			JSONObject jBody = new JSONObject(body);

			// Missing arrays are skipped, so a body with none of the three keys parses to empty
			// lists without failing.
			JSONArray jFeedComments = jBody.optJSONArray("feedComments");
			if (jFeedComments != null)
			{
				for (int i = 0; i < jFeedComments.length(); ++i)
				{
					// getJSONObject throws if an element is not an object, which stops parsing the
					// rest of the body and marks the response failed.
					JSONObject jComment = jFeedComments.getJSONObject(i);
					TTTalkContent.FeedComment comment = parseComment(jComment);
					if (comment != null)
					{
						comments.add(comment);
						commentIds.add(comment.commentId);
					}
					if (Logger.enabled) Logger.debug(TAG, "parse - mCommentId=" + comment.commentId + ", mComment=" + comment.content);
				}
			}			
			
			JSONArray jFeedReads = jBody.optJSONArray("feedReads");
			if (jFeedReads != null)
			{
				for (int i = 0; i < jFeedReads.length(); ++i)
				{
					JSONObject jUser = jFeedReads.getJSONObject(i);
					String userEmail = jUser.optString("userId");
					// Entries without a userId are dropped; repeated ids are kept as sent.
					if (!TextUtils.isEmpty(userEmail))
					{
						this.readUserIds.add(userEmail);
					}
				}
			}			

			JSONArray jFeedSymps = jBody.optJSONArray("feedSymps");
			if (jFeedSymps != null)
			{
				for (int i = 0; i < jFeedSymps.length(); ++i)
				{
					JSONObject jUser = jFeedSymps.getJSONObject(i);
					String userEmail = jUser.optString("userId");
					if (!TextUtils.isEmpty(userEmail))
					{
						this.sympathyUserIds.add(userEmail);
					}
				}
			}			
			
			if (Logger.enabled) Logger.debug(TAG, "parse - mComments Count=" + this.comments.size());
		}
		catch (Exception err)
		{
			Logger.error(TAG, "parse - Exception=" + err.getMessage(), err);
			markFailed(err);
		}

		return this;
	}

	//----------------------------------------------------------------------------------------------

	public HashSet<String> getCommentIds()
	{
		return this.commentIds;
	}
	
	public ArrayList<TTTalkContent.FeedComment> getComments()
	{
		return this.comments;
	}
	
	public ArrayList<String> getSympathyUserIds()
	{
		return this.sympathyUserIds;
	}
	
	public ArrayList<String> getReadUserIds()
	{
		return this.readUserIds;
	}
	
	//----------------------------------------------------------------------------------------------

}
