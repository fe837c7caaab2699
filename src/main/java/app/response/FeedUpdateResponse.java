/*
 * Merges the server's reply to a feed save into the FeedItem the caller passed in: the id and
 * timestamps are overwritten, and each entry of "files" is matched to an attachment the feed
 * already holds so its server file id, name, size and URLs can be filled in. Nothing new is added
 * to the feed; entries with no matching attachment, or with a contentType other than 10, 20, 30 or
 * 50, are skipped. The getters read back from the same FeedItem.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONArray;
import org.json.JSONObject;

import debug.Logger;

public class FeedUpdateResponse extends ResponseBase
{
	private static String TAG = "ResponseFeed";

	//----------------------------------------------------------------------------------------------

	private final TTTalkContent.FeedItem feed;

	//----------------------------------------------------------------------------------------------

	public FeedUpdateResponse(TTTalkContent.FeedItem feed)
	{
		this.feed = feed;
	}

	//----------------------------------------------------------------------------------------------

	private TTTalkContent.FeedAttachFile findFileAttach(int fileSeq)
	{
		for (TTTalkContent.FeedAttachFile attachFile : feed.getFileAttaches())
		{
			if (attachFile.seq == fileSeq) return attachFile;
		}
		return null;
	}

	//----------------------------------------------------------------------------------------------

	private TTTalkContent.FeedAttachImage findImageAttach(int fileSeq)
	{
		for (TTTalkContent.FeedAttachImage attachImage : feed.getImageAttaches())
		{
			if (attachImage.seq == fileSeq) return attachImage;
		}
		return null;
	}

	//----------------------------------------------------------------------------------------------
	

	@Override
	public FeedUpdateResponse parse(String body)
	{
		// {"regDatetime":1541577589,"gpsInfo":{"latitude":0,"latitude":0,"addr":""},"updDatetime":1541577589,"files":[],"feedId":"CPSa33bS5N8CEAE="}

		try
		{
			JSONObject jBody = new JSONObject(body);
			// Set before the files loop because every matched attachment copies it as ownerId.
			feed.feedId = jBody.optString("feedId");
			
			feed.regDatetime = jBody.optLong("regDatetime");
			feed.updDatetime = jBody.optLong("updDatetime");

			JSONObject jGpsInfo = jBody.optJSONObject("gpsInfo");
			if (jGpsInfo != null)
			{
				double latitude = jGpsInfo.optDouble("latitude", 0);
				double logitude = jGpsInfo.optDouble("latitude", 0);
				String address = jGpsInfo.optString("addr");
			}

			JSONArray jFiles = jBody.optJSONArray("files"); //[{"thumbUrl": "","fileId": "b7096c7f2361da5c212c67ebb6cd77cf.jpg","webUrl": "","fileName": "2205262058250.jpg","fileSize": 207026}]
			if (jFiles != null)
			{
				for (int i = 0; i < jFiles.length(); ++i)
				{
					JSONObject jFile = jFiles.getJSONObject(i);
					// A missing seq becomes -1, which matches only an attachment whose own seq is
					// -1.
					int fileSeq = jFile.optInt("seq", -1);
					int fileType = jFile.optInt("contentType");
					// A missing contentType reads as 0, which matches no case, so the entry is
					// ignored.
					switch (fileType)
					{
						case 10: // 파일
						{
							TTTalkContent.FeedAttachFile attach = findFileAttach(fileSeq);
							if (attach != null)
							{
								attach.ownerId = feed.feedId;
								attach.fileId = jFile.optString("fileId");
								attach.fileName = jFile.optString("fileName", "Unknown.dat");
								attach.fileSize = jFile.optLong("fileSize", 0);
								attach.webUrl = jFile.optString("webUrl");
							}
							break;
						}
						case 20: // 이미지
						{
							TTTalkContent.FeedAttachImage attach = findImageAttach(fileSeq);
							if (attach != null)
							{
								attach.ownerId = feed.feedId;
								attach.fileId = jFile.optString("fileId");
								attach.fileName = jFile.optString("fileName", "Unknown.dat");   // 첨부파일명
								attach.fileSize = jFile.optLong("fileSize", 0);   // 첨부파일크기
								attach.webUrl = jFile.optString("webUrl");   // 이미지URL (원본)
								attach.thumbUrl = jFile.optString("thumbUrl");  // 이미지URL (썸네일)
							}
							break;
						}
						case 50: // 위치
						{
							// The place case ignores seq and updates the feed's single place
							// attachment.
							TTTalkContent.FeedAttachPlace attach = feed.getPlaceAttach();
							if (attach != null)
							{
								attach.ownerId = feed.feedId;
								attach.fileId = jFile.optString("fileId");
								attach.fileName = jFile.optString("fileName", "Unknown.dat");
								attach.fileSize = jFile.optLong("fileSize", 0);
								attach.webUrl = jFile.optString("webUrl");
							}
							break;
						}
						case 30: // 동영상
						{
							// The video is looked up in the image attachment list and cast to the
							// video subtype; a null result stays null through the cast and is
							// skipped.
							TTTalkContent.FeedAttachImage imageAttach = findImageAttach(fileSeq);
							TTTalkContent.FeedAttachVideo attach = (TTTalkContent.FeedAttachVideo)imageAttach;
							if (attach != null)
							{
								attach.ownerId = feed.feedId;
								attach.fileId = jFile.optString("fileId");
								attach.fileName = jFile.optString("fileName", "Unknown.dat");   // 첨부파일명
								attach.fileSize = jFile.optLong("fileSize", 0);  // 첨부파일크기
								attach.webUrl = jFile.optString("webUrl");   // 이미지URL (원본)
								attach.thumbUrl = jFile.optString("thumbUrl");  // 이미지URL (썸네일)
							}
							break;
						}
					}
				}
			}
		}
		catch (Exception err)
		{
			// A failure partway through the files leaves the attachments handled before it already
			// updated.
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
