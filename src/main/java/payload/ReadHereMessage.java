/*
 * Read-here payload with a sender id, message id and contents over a FixedHeader. The
 * three-argument constructor builds its header from type code 11, while the four-argument one
 * keeps a decoded header. All fields are final, and the message id is null when
 * ReadHereMessageDecoder reads the layout without one.
 */
package payload;

public class ReadHereMessage extends Payload {

    /**
     * 发送者Id
     */
    private final int senderId;
    /**
     * 消息Id
     */
    private final String messageId;
    /**
     * 内容
     */
    private final String contents;

    public ReadHereMessage(int senderId, String messageId, String contents) {
        super(new FixedHeader((byte) 11));
        this.senderId = senderId;
        this.messageId = messageId;
        this.contents = contents;
    }

    public ReadHereMessage(FixedHeader fixedHeader, int senderId, String messageId, String contents) {
        super(fixedHeader);
        this.senderId = senderId;
        this.messageId = messageId;
        this.contents = contents;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getContents() {
        return contents;
    }

    public int getSenderId() {
        return senderId;
    }

    public long getTimestamp() {
        return fixedHeader.getTimestamp();
    }
}
