/*
 * Writes fixed header, 4-byte sender id and the raw content; for example, 5 content bytes make a
 * 9+4+5 = 18-byte array.
 */
package payload;

import java.nio.ByteBuffer;

class PushMessageEncoder implements PayloadEncoder<PushMessage> {
	@Override
	public byte[] encode(PushMessage msg) {
		ByteBuffer buf = null;
		try {
			buf = ByteBuffer.allocate(FixedHeader.headerLength + 4
					+ msg.getContent().length);

			buf.putLong(msg.fixedHeader.getTimestamp());
			buf.put(msg.fixedHeader.getMessageType());
			buf.putInt(msg.getSenderId());
			buf.put(msg.getContent());
			return buf.array();
		} finally {
			if (buf != null) {
				buf.clear();
			}
		}
	}
}
