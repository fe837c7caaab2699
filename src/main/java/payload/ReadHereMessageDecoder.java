/*
 * Rebuilds a ReadHereMessage in one of two layouts, chosen by AppConfig.previewEnabled. When the
 * flag is off, a 4-byte sender id is followed by UTF-8 contents filling the rest. When it is on, a
 * 2-byte length and a message id sit between them. Nothing in the bytes marks the layout, so the
 * flag must match the one ReadHereMessageEncoder used.
 */
package payload;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import debug.Logger;
import app.settings.AppConfig;

public class ReadHereMessageDecoder implements PayloadDecoder<ReadHereMessage> {

    private String readMessageId(ByteBuffer byteBuf) {
        short messageIdLength = byteBuf.getShort();
        if (Logger.enabled) {
            Logger.log("PayloadReadHereMessageDecoder", "messageIdLen=>{}" + messageIdLength);
        }
        byte[] messageIdBuf = new byte[messageIdLength];
        byteBuf.get(messageIdBuf);
        String messageId = new String(messageIdBuf, Charset.forName("UTF-8"));
        if (Logger.enabled) {
            Logger.log("PayloadReadHereMessageDecoder", "messageId={}" + messageId);
        }
        return messageId;
    }

    @Override
    public ReadHereMessage decode(ByteBuffer byteBuf, FixedHeader fixedHeader) {
        try {
            if (!AppConfig.previewEnabled) {
                int senderId = byteBuf.getInt();
                if (Logger.enabled) {
                    Logger.log("PayloadReadHereMessageDecoder", "senderId=>{}" + senderId);
                }
                // Unlike the Admission and Chat decoders, an empty remainder gives an empty string
                // here, not null.
                byte[] contentBytes = new byte[byteBuf.remaining()];
                byteBuf.get(contentBytes);
                String contents = new String(contentBytes, Charset.forName("UTF-8"));
                // This layout carries no message id, so null is stored.
                return new ReadHereMessage(fixedHeader, senderId, null, contents);
            } else {
                int senderId = byteBuf.getInt();
                if (Logger.enabled) {
                    Logger.log("PayloadReadHereMessageDecoder", "senderId=>{}" + senderId);
                }
                String messageId = readMessageId(byteBuf);
                byte[] contentBuf = new byte[byteBuf.remaining()];
                byteBuf.get(contentBuf);
                String content = new String(contentBuf, Charset.forName("UTF-8"));
                return new ReadHereMessage(fixedHeader, senderId, messageId, content);
            }
        } catch (Exception e) {
            // Buffer underflow, a negative id length and similar read errors all end here, and the
            // cause is not kept.
            throw new IllegalArgumentException("PayloadReadHereMessage format is not valid");
        }
    }

}
