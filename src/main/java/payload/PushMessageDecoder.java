/*
 * Reads a 4-byte sender id and keeps every remaining byte as raw content, so an empty remainder
 * gives a zero-length array; short input becomes IllegalArgumentException.
 */
package payload;

import java.nio.ByteBuffer;

class PushMessageDecoder implements PayloadDecoder<PushMessage> {

	@Override
	public PushMessage decode(ByteBuffer buf, FixedHeader fixedHeader) {
		try {
			int senderId = buf.getInt();
			byte[] content = new byte[buf.remaining()];
			buf.get(content);
			return new PushMessage(fixedHeader, senderId, content);
		} catch (Exception e) {

			throw new IllegalArgumentException(
					"PayloadPushMessage format is not valid");
		}
	}

}
