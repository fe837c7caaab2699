/*
 * Serializes a chat payload into one big-endian array: the 9-byte fixed header, a contents-type
 * byte, the sender id, a 2-byte-length-prefixed message id, a 2-byte count of 4-byte target ids,
 * then UTF-8 contents to the end.
 */
package payload;

import debug.Logger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

final class ChatMessageEncoder implements PayloadEncoder<ChatMessage> {

	@Override
	public byte[] encode(ChatMessage msg) {
		if (Logger.debugEnabled) {
			Logger.log("PayloadChatMessageEncoder", "msg=>{}" + msg);
		}
		ByteBuffer buf = null;
		try {
			byte[] messageIdBytes = msg.getMessageId().getBytes();
			byte[] contentsBytes = msg.getContents().getBytes(
					Charset.forName("UTF-8"));
			// Size example: id "ab", three targets and five content bytes give 9+1+4+2+2+2+12+5 =
			// 37 bytes.
			buf = ByteBuffer.allocate(FixedHeader.headerLength + 1 + 4 + 2
					+ messageIdBytes.length + 2 + msg.getTargetIds().length * 4
					+ contentsBytes.length);
			buf.putLong(msg.getFixedHeader().getTimestamp());
			buf.put(msg.getFixedHeader().getMessageType());
			buf.put(msg.getContentsType().getCode());
			buf.putInt(msg.getSenderId());
			buf.putShort((short) messageIdBytes.length);
			buf.put(messageIdBytes);
			String[] arr = msg.getTargetIds();
			buf.putShort((short) arr.length);
			for (int i = 0; i < arr.length; ++i) {
				// Each target id string is parsed as an int, so a non-numeric id throws
				// NumberFormatException.
				buf.putInt(Integer.valueOf(arr[i]));
			}
			buf.put(contentsBytes);
			return buf.array();
		} finally {
			if (buf != null) {
				buf.clear();
			}
		}
	}
}
