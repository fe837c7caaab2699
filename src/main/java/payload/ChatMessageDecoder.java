/*
 * Reads a ChatMessage from the buffer's current position in this order: content type byte, 4-byte
 * sender id, 2-byte length plus a UTF-8 message id, 2-byte count plus that many 4-byte target ids,
 * then all remaining bytes as UTF-8 contents. Any failure is printed and rethrown as
 * IllegalArgumentException carrying the original message. This includes an unknown content type
 * rejected by the ChatMessage constructor.
 */
package payload;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import debug.Logger;

class ChatMessageDecoder implements PayloadDecoder<ChatMessage> {

    private String readContents(ByteBuffer byteBuf) {
        if (byteBuf.hasRemaining()) {
            byte[] contentBuf = new byte[byteBuf.remaining()];
            byteBuf.get(contentBuf);
            return new String(contentBuf, Charset.forName("UTF-8"));
        }
        // When no bytes remain, the contents are null, not an empty string.
        return null;
    }

    private String readMessageId(ByteBuffer byteBuf) {
        short messageIdLength = byteBuf.getShort();
        if (Logger.enabled) {
            Logger.log("PayloadChatMessageDecoder", "messageIdLen=>{}" + messageIdLength);
        }
        byte[] messageIdBuf = new byte[messageIdLength];
        byteBuf.get(messageIdBuf);
        String messageId = new String(messageIdBuf, Charset.forName("UTF-8"));
        if (Logger.enabled) {
            Logger.log("PayloadChatMessageDecoder", "messageId={}" + messageId);
        }
        return messageId;
    }

    private String[] readTargetIds(ByteBuffer byteBuf) {
        short targetLen = byteBuf.getShort();
        // A zero count returns an empty array rather than null; a negative count fails at the
        // array allocation below.
        if (targetLen == 0) {
            return new String[0];
        }
        String[] targetIds = new String[targetLen];
        for (int i = 0; i < targetLen; i++) {
            int targetId = byteBuf.getInt();
            // Ids travel as ints and are turned into decimal strings; for example 1001 becomes
            // "1001".
            targetIds[i] = Integer.toString(targetId);
        }
        return targetIds;
    }

    @Override
    public ChatMessage decode(ByteBuffer byteBuf, FixedHeader fixedHeader) {
        try {
            byte contentsTypeValue = byteBuf.get();
            if (Logger.enabled) {
                Logger.log("PayloadChatMessageDecoder", "contentsTypeValue=>{}" + contentsTypeValue);
            }

            int senderId = byteBuf.getInt();
            if (Logger.enabled) {
                Logger.log("PayloadChatMessageDecoder", "senderId=>{}" + senderId);
            }

            String messageId = readMessageId(byteBuf);
            if (Logger.enabled) {
                Logger.log("PayloadChatMessageDecoder", "messageId=>{}" + messageId);
            }

            // Target ids must be read before the contents, because readContents consumes
            // everything left in the buffer.
            String[] targetIds = readTargetIds(byteBuf);

            String contents = readContents(byteBuf);
            if (Logger.enabled) {
                Logger.log("PayloadChatMessageDecoder", "contents=>{}" + contents);
            }

            return new ChatMessage(
                    fixedHeader,
                    contentsTypeValue,
                    senderId,
                    messageId,
                    targetIds,
                    contents);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("PayloadChatMessage format is not valid:" + e.getMessage());
        }
    }
}
