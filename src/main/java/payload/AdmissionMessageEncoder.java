/*
 * Serializes an AdmissionMessage into one array in this order: header timestamp and type byte,
 * 4-byte sender id, 2-byte message id length, the id bytes, then the content bytes. The contents
 * carry no length; the decoder reads them to the end.
 */
package payload;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

class AdmissionMessageEncoder implements PayloadEncoder<AdmissionMessage> {

    @Override
    public byte[] encode(AdmissionMessage admissionPayload) {
        ByteBuffer byteBuf = null;

        try {
            // Uses UTF-8; a null id or content throws NullPointerException,
            // which is not caught here.
            byte[] strMessageId = admissionPayload.getMessageId().getBytes(StandardCharsets.UTF_8);
            byte[] strContents = admissionPayload.getContents().getBytes(StandardCharsets.UTF_8);

            // If headerLength is below the 9 bytes of timestamp and type written below, the puts
            // overflow; a larger value leaves trailing zero bytes in the array.
            byteBuf = ByteBuffer.allocate(FixedHeader.headerLength + 4 + 2 + strMessageId.length + strContents.length);
            byteBuf.putLong(admissionPayload.getFixedHeader().getTimestamp());
            byteBuf.put(admissionPayload.getFixedHeader().getMessageType());
            byteBuf.putInt(admissionPayload.getSenderId());
            //write messageId
            byteBuf.putShort((short) strMessageId.length);
            byteBuf.put(strMessageId);
            byteBuf.put(strContents);

            // array() returns the whole backing array. clear() in finally only resets position and
            // limit, so the returned bytes stay intact.
            return byteBuf.array();
        } finally {
            if (byteBuf != null) {
                byteBuf.clear();
            }
        }
    }
}
