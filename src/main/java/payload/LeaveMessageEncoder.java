/*
 * Writes fixed header, 4-byte sender id, 2-byte message-id length, the id bytes, then UTF-8
 * content up to the end, matching the leave decoder.
 */
package payload;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

class LeaveMessageEncoder implements PayloadEncoder<LeaveMessage> {

	@Override
	public byte[] encode(LeaveMessage msg) {
		ByteBuffer buf = null;
		try {
			byte[] messageIdBytes = msg.getMessageId().getBytes(StandardCharsets.UTF_8);
			byte[] contentBytes = msg.getContent().getBytes(StandardCharsets.UTF_8);
			// Example: a 3-byte id and 4-byte content give 9+4+2+3+4 = 22 bytes.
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
				buf.clear();
			}
		}
	}
}
