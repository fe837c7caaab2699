/*
 * Decodes a read body: a 4-byte sender id, then a length-prefixed UTF-8 message id only when the
 * preview flag is on, and finally a UTF-8 JSON object filling the rest of the buffer. The JSON
 * supplies clientId and readTime; without preview the message id is null.
 */
package payload;

import debug.Logger;
import app.settings.AppConfig;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.json.JSONObject;

class ReadMessageDecoder implements PayloadDecoder<ReadMessage> {

	private String readMessageId(ByteBuffer buf) {
		short messageIdLen = buf.getShort();
		if (Logger.debugEnabled) {
			Logger.log("PayloadReadMessageDecoder", "messageIdLen=>{}"
					+ messageIdLen);
		}
		// The signed length prefix makes a negative value fail here.
		byte[] messageIdBytes = new byte[messageIdLen];
		buf.get(messageIdBytes);

		String messageId = new String(messageIdBytes, Charset.forName("UTF-8"));
		if (Logger.debugEnabled) {
			Logger.log("PayloadReadMessageDecoder", "messageId={}" + messageId);
		}
		return messageId;
	}

	@Override
	public ReadMessage decode(ByteBuffer buf, FixedHeader fixedHeader) {
		try {
			if (AppConfig.previewEnabled) {
				int senderId = buf.getInt();
				String messageId = readMessageId(buf);

				byte[] bs = new byte[buf.remaining()];
				buf.get(bs);
				// A body that is not a JSON object makes this constructor throw, which decode
				// turns into IllegalArgumentException.
				JSONObject jobj = new JSONObject(new String(bs,
						Charset.forName("UTF-8")));
				// The opt getters tolerate missing keys: an absent clientId becomes an empty
				// string and an absent readTime becomes 0.
				String clientId = jobj.optString("clientId");
				long readTime = jobj.optLong("readTime");
				if (Logger.debugEnabled) {
					Logger.log("PayloadReadMessageDecoder",
							"senderId=>{}" + senderId + ", readTime="
									+ readTime);
				}
				return new ReadMessage(fixedHeader, clientId, senderId,
						messageId, readTime);
			} else {
				int senderId = buf.getInt();

				byte[] bs = new byte[buf.remaining()];
				buf.get(bs);
				JSONObject jobj = new JSONObject(new String(bs,
						Charset.forName("UTF-8")));
				String clientId = jobj.optString("clientId");
				long readTime = jobj.optLong("readTime");
				if (Logger.debugEnabled) {
					Logger.log("PayloadReadMessageDecoder",
							"senderId=>{}" + senderId + ", readTime="
									+ readTime);
				}
				return new ReadMessage(fixedHeader, clientId, senderId, null,
						readTime);
			}
		} catch (Exception e) {

			throw new IllegalArgumentException(
					"PayloadReadMessage format is not valid");
		}
	}

}
