/*
 * Status payload with a sender id, message id and contents over a FixedHeader. The three-argument
 * constructor builds its header from type code 10, while the four-argument one keeps a header
 * supplied by the caller. The fields are final, and getTimestamp reads the header's timestamp.
 */
package payload;

public class StatusMessage extends Payload {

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

    public StatusMessage(int senderId, String messageId, String contents) {
        super(new FixedHeader((byte) 10));
        this.senderId = senderId;
        this.messageId = messageId;
        this.contents = contents;
    }

    public StatusMessage(FixedHeader fixedHeader, int senderId, String messageId, String contents) {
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
