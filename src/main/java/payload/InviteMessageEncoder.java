package payload;

import java.nio.ByteBuffer;

/**
 * Content and id use the platform default charset while the decoder reads UTF-8; null content
 * throws NullPointerException.
 */
class InviteMessageEncoder implements PayloadEncoder<InviteMessage> {

	@Override
	public byte[] encode(InviteMessage msg) {
		ByteBuffer buf = null;
		try {
			byte[] messageIdBytes = msg.getMessageId().getBytes();
			byte[] contentBytes = msg.getContent().getBytes();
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
