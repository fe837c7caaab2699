/*
 * Rebuilds an AdmissionMessage from the buffer's current position. It reads a 4-byte sender id,
 * then a 2-byte length and that many UTF-8 bytes of message id, then every remaining byte as UTF-8
 * contents. Each read advances the buffer, so the calls must stay in this order, matching
 * AdmissionMessageEncoder after its timestamp and type byte.
 */
package payload;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import debug.Logger;

class AdmissionMessageDecoder implements PayloadDecoder<AdmissionMessage> {

    private String readContents(ByteBuffer byteBuf) {
        if (byteBuf.hasRemaining()) {
            byte[] contentBuf = new byte[byteBuf.remaining()];
            byteBuf.get(contentBuf);
            String content = new String(contentBuf, Charset.forName("UTF-8"));
            return content;
        }
        // With no bytes left, the contents are null rather than an empty string.
        return null;
    }

    private String readMessageId(ByteBuffer byteBuf) {
        short messageIdLength = byteBuf.getShort();
        if (Logger.enabled) {
            Logger.log("PayloadAdmissionMessageDecoder", "messageIdLen=>{}" + messageIdLength);
        }
        // A negative length throws NegativeArraySizeException, and a length past the buffer end
        // throws BufferUnderflowException; decode turns both into IllegalArgumentException.
        byte[] messageIdBuf = new byte[messageIdLength];
        byteBuf.get(messageIdBuf);
        String messageId = new String(messageIdBuf, Charset.forName("UTF-8"));
        if (Logger.enabled) {
            Logger.log("PayloadAdmissionMessageDecoder", "messageId={}" + messageId);
        }
        return messageId;
    }

    @Override
    public AdmissionMessage decode(ByteBuffer byteBuf, FixedHeader fixedHeader) {
        try {
            int senderId = byteBuf.getInt();
            String messageId = readMessageId(byteBuf);
            if (Logger.enabled) {
                Logger.log("PayloadAdmissionMessageDecoder", "messageId=>{}" + messageId);
            }
            String contents = readContents(byteBuf);
            return new AdmissionMessage(fixedHeader, senderId, messageId, contents);
        } catch (Exception e) {
            // The cause is dropped, so only this fixed message reaches the caller.
            throw new IllegalArgumentException("PayloadAdmissionMessage format is not valid");
        }
    }
}
