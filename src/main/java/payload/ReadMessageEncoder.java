/*
 * Serializes a ReadMessage by packing its clientId and readTime into a JSON object. The JSON text
 * is written as UTF-8 after the header timestamp, type byte and 4-byte sender id. When
 * AppConfig.previewEnabled is set, a 2-byte length and the message id bytes go between the sender
 * id and the JSON. Any exception in either layout is rethrown as IllegalArgumentException with
 * only the original message; this includes a null message id in the preview branch.
 */
package payload;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.json.JSONObject;

import debug.Logger;
import app.settings.AppConfig;

class ReadMessageEncoder implements PayloadEncoder<ReadMessage> {

    @Override
    public byte[] encode(ReadMessage readMessage) {

        ByteBuffer byteBuf = null;

        try {

            byte[] strMessageId;
            byte[] result1;
            // No length is written for the JSON, so it always fills the rest of the array.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("clientId", readMessage.getClientId());
            jsonObject.put("readTime", readMessage.getReadTime());
            String strMessageIds = jsonObject.toString();
            if (Logger.enabled) {
                Logger.log("PayloadReadMessageEncoder", "strMessageIds=>{}" + strMessageIds);
            }
            if (!AppConfig.previewEnabled) {
                strMessageId = strMessageIds.getBytes(Charset.forName("UTF-8"));
                result1 = strMessageId;
                byteBuf = ByteBuffer.allocate(FixedHeader.headerLength + 4 + result1.length);
                byteBuf.putLong(readMessage.getFixedHeader().getTimestamp());
                byteBuf.put(readMessage.getFixedHeader().getMessageType());
                byteBuf.putInt(readMessage.getSenderId());
                byteBuf.put(result1);
                return byteBuf.array();
            } else {
                strMessageId = strMessageIds.getBytes(Charset.forName("UTF-8"));
                String messageId = readMessage.getMessageId();
                byte[] strMessageIdLength = messageId.getBytes();
                result1 = strMessageId;
                // The extra 2 bytes hold the short length put before the message id.
                byteBuf = ByteBuffer.allocate(FixedHeader.headerLength + 4 + 2 + strMessageIdLength.length + result1.length);
                byteBuf.putLong(readMessage.getFixedHeader().getTimestamp());
                byteBuf.put(readMessage.getFixedHeader().getMessageType());
                byteBuf.putInt(readMessage.getSenderId());
                byteBuf.putShort((short) strMessageIdLength.length);
                byteBuf.put(strMessageIdLength);
                byteBuf.put(result1);
                return byteBuf.array();
            }

        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        } finally {
            // Resetting position and limit leaves the returned backing array as written.
            if (byteBuf != null) {
                byteBuf.clear();
            }
        }
    }
}
