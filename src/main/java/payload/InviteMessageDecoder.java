/*
 * Reads the invite body that follows the fixed header: a 4-byte sender id, a 2-byte length and
 * that many UTF-8 message-id bytes, then every remaining byte as UTF-8 content.
 */
package payload;

import debug.Logger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

class InviteMessageDecoder implements PayloadDecoder<InviteMessage> {

	private String readContent(ByteBuffer buf) {
		// Content runs to the end of the buffer, so an empty remainder yields null rather than an
		// empty string.
		if (buf.hasRemaining()) {
			byte[] contentBytes = new byte[buf.remaining()];
			buf.get(contentBytes);
			return new String(contentBytes, Charset.forName("UTF-8"));
		} else {
			return null;
		}
	}

	private String readMessageId(ByteBuffer buf) {
		short messageIdLen = buf.getShort();
		if (Logger.debugEnabled) {
			Logger.log("PayloadInviteMessageDecoder", "messageIdLen=>{}"
					+ messageIdLen);
		}
		byte[] messageIdBytes = new byte[messageIdLen];
		buf.get(messageIdBytes);

		String messageId = new String(messageIdBytes, Charset.forName("UTF-8"));
		if (Logger.debugEnabled) {
			Logger.log("PayloadInviteMessageDecoder", "messageId={}"
					+ messageId);
		}
		return messageId;
	}

	@Override
	public InviteMessage decode(ByteBuffer buf, FixedHeader fixedHeader) {
		int senderId;
		try {
			senderId = buf.getInt();
			String messageId = readMessageId(buf);
			if (Logger.debugEnabled) {
				Logger.log("PayloadInviteMessageDecoder", "messageId=>{}"
						+ messageId);
			}
			String content = readContent(buf);
			return new InviteMessage(fixedHeader, senderId, messageId, content);
		} catch (Exception e) {

			// Any read failure, such as too few bytes or a negative length prefix that makes the
			// array size invalid, surfaces as this one IllegalArgumentException.
			throw new IllegalArgumentException(
					"PayloadInviteMessage format is not valid");
		}
	}

}
