/*
 * Reads the leave body after the fixed header: a 4-byte sender id, a 2-byte length followed by
 * that many UTF-8 message-id bytes, and then the rest of the buffer as UTF-8 content.
 */
package payload;

import debug.Logger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

class LeaveMessageDecoder implements PayloadDecoder<LeaveMessage> {

	private String readContent(ByteBuffer buf) {
		// No bytes left after the id means no content, returned as null.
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
			Logger.log("PayloadLeaveMessageDecoder", "messageIdLen=>{}"
					+ messageIdLen);
		}
		// The length prefix is signed, so a negative value fails here and is rethrown by decode.
		byte[] messageIdBytes = new byte[messageIdLen];
		buf.get(messageIdBytes);

		String messageId = new String(messageIdBytes, Charset.forName("UTF-8"));
		if (Logger.debugEnabled) {
			Logger.log("PayloadLeaveMessageDecoder", "messageId={}"
					+ messageId);
		}
		return messageId;
	}

	@Override
	public LeaveMessage decode(ByteBuffer buf, FixedHeader fixedHeader) {
		int senderId;
		try {
			senderId = buf.getInt();
			String messageId = readMessageId(buf);
			if (Logger.debugEnabled) {
				Logger.log("PayloadLeaveMessageDecoder", "messageId=>{}"
						+ messageId);
			}
			String content = readContent(buf);
			return new LeaveMessage(fixedHeader, senderId, messageId, content);
		} catch (Exception e) {

			// Buffer underflow and every other exception raised while reading are reported as this
			// IllegalArgumentException.
			throw new IllegalArgumentException(
					"PayloadLeaveMessage format is not valid");
		}
	}

}
