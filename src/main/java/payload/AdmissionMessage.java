/*
 * Admission payload carrying a sender id, message id and text contents on top of a FixedHeader.
 * The three-argument constructor builds its header from type code 4, while the four-argument one
 * keeps a decoded header as given. getTimestamp reads the header's timestamp.
 */
package payload;

public class AdmissionMessage extends Payload {

    private int senderId;

    private final String messageId;

    private String contents;

    public AdmissionMessage(int senderId, String messageId, String contents) {
        super(new FixedHeader((byte) 4));
        this.senderId = senderId;
        this.messageId = messageId;
        this.contents = contents;
    }

    public AdmissionMessage(FixedHeader fixedHeader, int senderId, String messageId, String contents) {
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
