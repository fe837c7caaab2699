/*
 * Writes a ReadHereMessage as the header timestamp and type byte, a 4-byte sender id, then UTF-8
 * contents. When AppConfig.previewEnabled is set, a 2-byte length and the message id bytes go
 * before the contents. Each layout matches ReadHereMessageDecoder's branch for the same flag
 * value.
 */
package payload;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import app.settings.AppConfig;

public class ReadHereMessageEncoder implements PayloadEncoder<ReadHereMessage> {

    @Override
    public byte[] encode(ReadHereMessage chatMessage) {

        ByteBuffer byteBuf = null;
        try {

            byte[] result1;

            if (!AppConfig.previewEnabled) {
                // Null contents throw NullPointerException, which this method does not catch.
                byte[] baseContents = chatMessage.getContents().getBytes(Charset.forName("UTF-8"));
                byteBuf = ByteBuffer.allocate(FixedHeader.headerLength + 4 + baseContents.length);
                byteBuf.putLong(chatMessage.getFixedHeader().getTimestamp());
                byteBuf.put(chatMessage.getFixedHeader().getMessageType());
                byteBuf.putInt(chatMessage.getSenderId());
                byteBuf.put(baseContents);
                return byteBuf.array();
            } else {

                byte[] baseContents = chatMessage.getContents().getBytes(Charset.forName("UTF-8"));
                String messageId = chatMessage.getMessageId();
                // These are the id bytes themselves; their count is written as a short just before
                // them.
                byte[] strMessageIdLength = messageId.getBytes();
                result1 = baseContents;
                byteBuf = ByteBuffer.allocate(FixedHeader.headerLength + 4 + 2 + strMessageIdLength.length + result1.length);
                byteBuf.putLong(chatMessage.getFixedHeader().getTimestamp());
                byteBuf.put(chatMessage.getFixedHeader().getMessageType());
                byteBuf.putInt(chatMessage.getSenderId());
                byteBuf.putShort((short) strMessageIdLength.length);
                byteBuf.put(strMessageIdLength);
                byteBuf.put(result1);
                return byteBuf.array();

            }

        } finally {
            if (byteBuf != null) {
                // clear() only resets position and limit, so the array already returned is
                // unaffected.
                byteBuf.clear();
            }
        }
    }
}
