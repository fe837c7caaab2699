/*
 * Turns a JSON "list" of saved chat messages into chat message objects, filling sender name and
 * thumbnail from the content store's user info. Entries missing any required field, or with a zero
 * timestamp, content type or message type, are logged and skipped. A parse error stops the loop
 * but keeps the messages already added, and it does not mark the response failed.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import debug.Logger;

public class ResponseChatSaveList extends ResponseBase {

	public ArrayList<TTTalkContent.ChatMessage> messages = new ArrayList<>();

	@Override
	public ResponseChatSaveList parse(String jsonResult) {
		try {
			JSONArray data = new JSONObject(jsonResult).getJSONArray("list");
			for(int i = 0; i < data.length(); ++i) {
				JSONObject jsonData = data.getJSONObject(i);
				String messageId = jsonData.optString("messageId", null);
				String topic = jsonData.optString("topic", null);
				String senderId = jsonData.optString("senderId", null);
				String contents = jsonData.optString("contents", null);
				long timestamp = jsonData.optLong("timestamp", 0l);
				int contentType = jsonData.optInt("contentType", 0);
				int msgType = jsonData.optInt("msgType", 0);
				// The numeric defaults are 0, so a genuine zero value is rejected like an absent
				// one.
				if(messageId == null || topic == null || senderId == null || contents == null || timestamp == 0l || contentType == 0 || msgType == 0) {
					StringBuilder jsonDataMessage = new StringBuilder("ResponseChatSaveList parse - is empty parsing jsonResult = ");
					Logger.warn("ResponseChatSaveList", jsonDataMessage.append(jsonData.toString()).toString());
					continue;
				}

				TTTalkContent.ChatMessage message = TTTalkContent.ChatMessage.fromType(contentType);
				message.topic = topic;
				message.contentType = contentType;
				message.msgType = msgType;
				message.messageId = messageId;
				message.senderId = senderId;
				message.timestamp = timestamp;
				// Every restored message starts visible with one unread count; the sender name and
				// thumbnail stay unset when the store has no user for senderId.
				message.unreadCount = 1;
				message.visible = true;
				TTTalkContent.UserInfo user = TTTalkContent.ContentStore.getInstance().getUserInfo(senderId);
				if(user != null) {
					message.senderName = user.name;
					message.senderThumbUrl = user.thumbUrl;
				}

				message.setContent(contents);
				this.messages.add(message);
			}
		} catch(Exception e) {
			Logger.error("ResponseChatSaveList", "ResponseChatSaveList - Exception=" + e.getMessage(), e);
		}

		return this;
	}

}
