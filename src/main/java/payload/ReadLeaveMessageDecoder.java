/*
 * Decodes a read-leave body into a status message, choosing the layout from the global preview
 * flag, which must agree with the same flag read by ReadLeaveMessageEncoder. With preview on, the
 * sender id is followed by a length-prefixed message id; with it off, no id is read and the
 * message id is null. In both cases the remaining bytes are UTF-8 content.
 */
package payload;

import debug.Logger;
import app.settings.AppConfig;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ReadLeaveMessageDecoder implements PayloadDecoder<StatusMessage> {

	private String readMessageId(ByteBuffer buf) {
		short messageIdLen = buf.getShort();
		if (Logger.debugEnabled) {
			Logger.log("PayloadReadLeaveMessageDecoder", "messageIdLen=>{}"
					+ messageIdLen);
		}
		// A negative length from a corrupt prefix throws here and is rethrown by decode as
		// IllegalArgumentException.
		byte[] messageIdBytes = new byte[messageIdLen];
		buf.get(messageIdBytes);

		String messageId = new String(messageIdBytes, Charset.forName("UTF-8"));
		if (Logger.debugEnabled) {
			Logger.log("PayloadReadLeaveMessageDecoder", "messageId={}"
					+ messageId);
		}
		return messageId;
	}

	@Override
	public StatusMessage decode(ByteBuffer buf, FixedHeader fixedHeader) {
		try {
			if (AppConfig.previewEnabled) {
				int senderId = buf.getInt();
				String messageId = readMessageId(buf);
				if (Logger.debugEnabled) {
					Logger.log("PayloadReadLeaveMessageDecoder",
							"senderId=>{}" + senderId);
				}
				byte[] contentBytes = new byte[buf.remaining()];
				buf.get(contentBytes);

				String content = new String(contentBytes,
						Charset.forName("UTF-8"));

				return new StatusMessage(fixedHeader, senderId, messageId,
						content);
			} else {
				int senderId = buf.getInt();
				if (Logger.debugEnabled) {
					Logger.log("PayloadReadLeaveMessageDecoder",
							"senderId=>{}" + senderId);
				}
				byte[] contentBytes = new byte[buf.remaining()];
				buf.get(contentBytes);

				String content = new String(contentBytes,
						Charset.forName("UTF-8"));

				return new StatusMessage(fixedHeader, senderId, null, content);
			}
		} catch (Exception e) {

			throw new IllegalArgumentException(
					"PayloadReadLeaveMessage format is not valid");
		}
	}

}
