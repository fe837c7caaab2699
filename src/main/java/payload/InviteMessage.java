/*
 * Invite payload holding sender id, message id and text content; the short constructor tags a
 * fresh header with type 3, which the demux maps to the invite encoder and decoder, while the
 * other constructor keeps a header already read from the wire.
 */
package payload;

public class InviteMessage extends Payload {
	private int senderId;
	private final String messageId;
	private String content;

	public InviteMessage(int senderId, String messageId, String content) {
		super(new FixedHeader((byte) 3));
		this.senderId = senderId;
		this.messageId = messageId;
		this.content = content;
	}

	public InviteMessage(FixedHeader fixedHeader, int senderId,
			String messageId, String content) {
		super(fixedHeader);
		this.senderId = senderId;
		this.messageId = messageId;
		this.content = content;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getContent() {
		return content;
	}

	public int getSenderId() {
		return senderId;
	}

	public long getTimestamp() {
		return fixedHeader.getTimestamp();
	}
}
