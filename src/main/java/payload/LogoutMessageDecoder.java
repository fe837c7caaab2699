/*
 * Treats every byte after the fixed header as the access key, decoded in the platform default
 * charset like the encoder's getBytes(); an empty remainder gives an empty key.
 */
package payload;

import java.nio.ByteBuffer;

class LogoutMessageDecoder implements PayloadDecoder<LogoutMessage> {

	@Override
	public LogoutMessage decode(ByteBuffer buf, FixedHeader fixedHeader) {
		try {
			byte[] bs = new byte[buf.remaining()];
			buf.get(bs);
			return new LogoutMessage(fixedHeader, new String(bs));
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"PayloadLogoutMessage format is not valid:" + e.getMessage());
		}
	}

}
