/*
 * Turns a notification list body into Notification2 objects, each built from its message text
 * through the shared ContentStore, and records the server's current time. Items with an empty
 * message are skipped, and the rest are filtered by type before their push id, read and deleted
 * flags and timestamp are copied on.
 */
package app.response;

import android.text.TextUtils;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings.AppConfig;
import debug.Logger;

public class NotificationResponse extends ResponseBase
{
	private static String TAG = "ResponseNotification";
	
	//----------------------------------------------------------------------------------------------

	private ArrayList<TTTalkContent.Notification2> notifications;
	private long serverTime;
	
	//----------------------------------------------------------------------------------------------
	
	public NotificationResponse()
	{
		notifications = new ArrayList<TTTalkContent.Notification2>();
		serverTime = 0;
	}
	
	//----------------------------------------------------------------------------------------------
	
	@Override
	public NotificationResponse parse(String body)
	{
		try
		{
			JSONObject jBody = new JSONObject(body);
			// Read before the list check, so a body without "list" still yields the server time
			// with an empty list.
			serverTime = jBody.optLong("nowDatetime");
			
			JSONArray toplist = jBody.optJSONArray("list");
			if (toplist == null) return this;

			TTTalkContent.ContentStore store = TTTalkContent.ContentStore.getInstance();
			
			for (int i = 0; i < toplist.length(); ++i)
			{
				JSONObject jNotification = toplist.getJSONObject(i);
				
				String pushId = jNotification.optString("pushId");
				String ownerEmail = jNotification.optString("regUserId");
				int eventType =  jNotification.optInt("eventType");
				// Falls back to the device clock in milliseconds when alarmTimestamp is absent.
				long timestamp = jNotification.optLong("alarmTimestamp", System.currentTimeMillis());
				// Only the string "1" counts as true; "0", a missing key or any other value gives
				// false.
				boolean isRead = jNotification.optString("readYn", "0").equals("1");
				boolean isDeleted = jNotification.optString("delYn", "0").equals("1");

				String message = jNotification.optString("message", null);
				if (TextUtils.isEmpty(message))
				{
					Logger.debug(TAG, "ResponseNotification parse - message is empty");
				}
				else
				{
					TTTalkContent.Notification2 notification = new TTTalkContent.Notification2().fromMessage(store, ownerEmail, message, timestamp);
					// The type here comes from fromMessage; types 8, 9 and 17 bypass both filters
					// below and are kept even when sent by the current user.
					if (notification.type == 8 || notification.type == 9 || notification.type == 17)
					{
						notification.pushId = pushId;
						notification.read = true; // always marked as read
						notification.deleted = isDeleted;
						notification.timestamp = timestamp;
						notifications.add(notification);
					}
					else
					{
						// Ignore, if the notification matches the current user (not checked for type 4).
						if (notification.type != 4 && notification.isFromUser(AppConfig.DeviceInfo.getEmail())) continue;
						// These notification types are skipped.
						if (notification.type == 6 || notification.type == 12 || notification.type == 7) continue;
						
						notification.pushId = pushId;
						// The timestamp is assigned again after fromMessage received it, so the
						// list entry's time is what the notification keeps.
						notification.read = isRead;
						notification.deleted = isDeleted;
						notification.timestamp = timestamp;
						notifications.add(notification);
					}
				}
			}
		}
		catch (JSONException err)
		{
			Logger.error(TAG, "parse - JSONException=" + err.getMessage(), err);
			// JSON and other exceptions are handled alike; notifications added before the failure
			// stay in the list.
			markFailed(err);
		}
		catch (Exception err)
		{
			Logger.error(TAG, "parse - Exception=" + err.getMessage(), err);
			markFailed(err);
		}
		return this;
	}

	//----------------------------------------------------------------------------------------------

	public long getServerTime()
	{
		return serverTime;
	}
	
	public ArrayList<TTTalkContent.Notification2> getNotifications()
	{
		return notifications;
	}
	
	//----------------------------------------------------------------------------------------------
	
}
