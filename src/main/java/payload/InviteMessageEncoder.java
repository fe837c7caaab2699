/*
 * Writes the layout the invite decoder reads: fixed header, 4-byte sender id, 2-byte message-id
 * length, id bytes, then content with no length prefix, so content must stay the last field.
 */
package payload;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Content and id are encoded as UTF-8, matching the decoder; null content
 * throws NullPointerException.
 */
class InviteMessageEncoder implements PayloadEncoder<InviteMessage> {

	@Override
	public byte[] encode(InviteMessage msg) {
		ByteBuffer buf = null;
		try {
			byte[] messageIdBytes = msg.getMessageId().getBytes(StandardCharsets.UTF_8);
			byte[] contentBytes = msg.getContent().getBytes(StandardCharsets.UTF_8);
			// Example: id "m1" and content "hi" give 9+4+2+2+2 = 19 bytes.
			buf = ByteBuffer.allocate(FixedHeader.headerLength + 4 + 2
					+ messageIdBytes.length + contentBytes.length);
			buf.putLong(msg.getFixedHeader().getTimestamp());
			buf.put(msg.getFixedHeader().getMessageType());
			buf.putInt(msg.getSenderId());

			buf.putShort((short) messageIdBytes.length);
			buf.put(messageIdBytes);
			buf.put(contentBytes);
			return buf.array();
		} finally {
			if (buf != null) {
				// clear only resets position and limit; it does not change the array being
				// returned.
				buf.clear();
			}
		}
	}
}
