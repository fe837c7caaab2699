/*
 * Writes the fixed header followed directly by the access key bytes in the platform default
 * charset, with no length prefix, so the key must fill the rest of the array.
 */
package payload;

import java.nio.ByteBuffer;

class LogoutMessageEncoder implements PayloadEncoder<LogoutMessage> {

	@Override
	public byte[] encode(LogoutMessage msg) {
		ByteBuffer buf = null;
		try {
			byte[] accessKeyBytes = msg.getAccessKey().getBytes();
			buf = ByteBuffer.allocate(FixedHeader.headerLength
					+ accessKeyBytes.length);
			buf.putLong(msg.getFixedHeader().getTimestamp());
			buf.put(msg.getFixedHeader().getMessageType());
			buf.put(accessKeyBytes);
			return buf.array();
		} finally {
			if (buf != null) {
				buf.clear();
			}
		}
	}
}
