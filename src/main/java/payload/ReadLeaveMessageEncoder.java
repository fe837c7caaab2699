/*
 * Counterpart of the read-leave decoder: under the preview flag it writes header, sender id,
 * 2-byte message-id length, id and UTF-8 contents; otherwise it leaves out the id and writes
 * header, sender id and contents.
 */
package payload;

import app.settings.AppConfig;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ReadLeaveMessageEncoder implements PayloadEncoder<StatusMessage> {

	@Override
	public byte[] encode(StatusMessage msg) {
		ByteBuffer buf = null;
		if (AppConfig.previewEnabled) {
			try {
				byte[] contentBytes = msg.getContents().getBytes(
						Charset.forName("UTF-8"));
				byte[] messageIdBytes = msg.getMessageId().getBytes();
				// Example with id "m1" and 3 content bytes: 9+4+2+2+3 = 20 bytes, while the
				// non-preview branch gives 9+4+3 = 16.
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
		} else {
			try {
				byte[] contentBytes = msg.getContents().getBytes(
						Charset.forName("UTF-8"));
				buf = ByteBuffer.allocate(FixedHeader.headerLength + 4
						+ contentBytes.length);
				buf.putLong(msg.getFixedHeader().getTimestamp());
				buf.put(msg.getFixedHeader().getMessageType());
				buf.putInt(msg.getSenderId());
				buf.put(contentBytes);
				return buf.array();
			} finally {
				if (buf != null) {
					buf.clear();
				}
			}
		}
	}
}
